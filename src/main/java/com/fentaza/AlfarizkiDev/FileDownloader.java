/*
 * Receives each Intent on two paths: onStartCommand on the main thread records cancel times at
 * once, and the IntentService worker handles requests one after another. A request is checked
 * against those cancel times before it starts, after every chunk and after the stream ends. Bytes
 * go to a .part file that replaces the target only when complete, so the target never holds a
 * partial download. Every answer is a local broadcast carrying the request's extras, so receivers
 * can match it to their request.
 */
package com.fentaza.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL action, taken at once in
 * onStartCommand, cancels the requests for FROM_URI made up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.fentaza.AlfarizkiDev.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.fentaza.AlfarizkiDev.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Latest cancel time per source URI. It is written on the main thread and read on the worker
     * thread, hence a concurrent map, and a later cancel for a URI replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel without TIMESTAMP uses the current time, so it covers every request for that
        // URI stamped up to now.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        // The cancel is still queued like any other intent; onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its URI's cancel time is at or after its own
        // TIMESTAMP. Example: a cancel at 1500 stops a request stamped 1000, while a new request
        // at 2000 for the same URI runs. A request without TIMESTAMP counts as 0, so any cancel
        // for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private Intent answer(Intent request, String result)
    {
        Intent answer = new Intent("com.fentaza.AlfarizkiDev.FileDownloader.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtras(request);
        return answer;
    }

    private void send(Intent answer)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void sendProgress(Intent request, long bytes, long total)
    {
        send(answer(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if(ACTION_CANCEL.equals(request.getAction()))
            return;
        if(isCancelled(request))
        {
            send(answer(request, "CANCELLED"));
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as done unless OVERWRITE is set, and then no request is made.
        if(target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            send(answer(request, "DOWNLOADED"));
            return;
        }
        send(answer(request, "DOWNLOADING"));
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased, against the listed types, so
            // "text/html; charset=UTF-8" matches text/html. A rejected body is never written.
            if(type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type: " + type);
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[16384];
                // The loop stops at the end of the stream or once a cancel covers this request.
                // The partial .part file is then deleted below.
                for(int n; (n = in.read(buffer)) > 0 && !isCancelled(request); )
                {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // lastProgress starts at 0, so the first chunk always reports; after that at
                    // most one PROGRESS is sent per 500 ms. For example, chunks arriving every 100
                    // ms report about every fifth chunk.
                    if(System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgress = System.currentTimeMillis();
                        sendProgress(request, bytes, total);
                    }
                }
            }
            // Checked again after the stream is closed, so a cancel during the last chunk still
            // wins over DOWNLOADED.
            if(isCancelled(request))
            {
                temp.delete();
                send(answer(request, "CANCELLED"));
                return;
            }
            // A final PROGRESS with the full count, since the throttled reports may have skipped
            // the last chunks.
            sendProgress(request, bytes, total);
            // renameTo may fail when the target exists, as with OVERWRITE. The target is then
            // deleted and the rename tried once more.
            if(!temp.renameTo(target) && !(target.delete() && temp.renameTo(target)))
                throw new IOException("Unable to write " + target);
            send(answer(request, "DOWNLOADED"));
        }
        catch(IOException e)
        {
            // Also reached on a bad response code or content type, before anything was written.
            // The message travels as ERROR_MESSAGE.
            temp.delete();
            send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }
}
