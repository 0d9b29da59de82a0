/*
 * Keeps the in-memory audio cache map for the currently selected cache file and coordinates the
 * helper services that load, save, download into and update cache files, reporting outcomes as
 * local broadcasts. Callers act through the AudioCacheControl methods or through start intents
 * handled in onStartCommand. Downloads go to FileDownloader, saves to AudioCacheSaver, loads and
 * merges to AudioCacheLoader, and updates to non-current files to AudioCacheUpdater. Four inner
 * receivers are registered in onCreate and unregistered in onDestroy; they take the helpers'
 * replies and update the current map, the pending-download set and the foreground job count before
 * rebroadcasting AudioCache events. A static registry maps file names to maps. savingName,
 * loadingName and queuedName hold back a load of a file until a save of that same file has ended.
 */
package com.fentaza.AlfarizkiDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map is current at a time, and every item method delegates to it. Those methods do
 * nothing, or return empty values, while the map is null after onDestroy.
 */
public class AudioCacheService extends Service
    implements AudioCacheControl
{
    /**
     * Assigned in onCreate, and every broadcast helper and statusBroadcaster sends through it, so
     * no broadcast may be sent before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads that hold the foreground notification. showForeground raises it and the
     * receivers lower it when a pending download ends; when it reaches zero it is clamped there,
     * unsaved changes are saved and the notification is removed.
     */
    private int activeJobs;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reports deletions done by a map as a DELETED broadcast, or as an ERROR broadcast carrying a
     * message; switchCache and the merge-load hand it to each map that becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Replaced by switchCache and by a merge-load, and set to null in onDestroy, which is why the
     * delegating methods check it.
     */
    private AudioCacheMap cache;
    /**
     * Empty until setCurrentFile runs. downloadItem tags each download with it so that the
     * receivers can tell whether a reply belongs to the map in use.
     */
    private String currentName;
    /**
     * Name of the save in progress, or empty when none is running; startSaver refuses a second
     * save of the same name until the saver's reply clears it.
     */
    private String savingName;
    /**
     * Name of the non-merge load in progress; startLoader refuses a repeat of it, and only replies
     * naming it are acted on for CANCELLED, FILE_NOT_FOUND and ERROR.
     */
    private String loadingName;
    /**
     * A load that was requested while a save of the same name was running; the saver receiver
     * starts it once that save ends, whether with SAVED, CANCELLED or ERROR.
     */
    private String queuedName;
    /**
     * Set only when the saver reports SAVED for savingName. Comparing it with lastChangeTime tells
     * whether there are unsaved changes: a change at 1000 followed by a save at 1500 gives none,
     * and a further change at 2000 gives one again.
     */
    private long lastSaveTime;
    /**
     * Updated on every status change and after each load or merge, so that these count as unsaved
     * work.
     */
    private long lastChangeTime;
    /**
     * URIs handed to the downloader that have not yet ended. The set is created lazily and reset
     * to null once it is emptied, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * A single outside listener, called after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Installed as the status listener of each map that becomes current, turning the map's state
     * changes into broadcasts.
     */
    private AudioCacheControl.StatusListener statusBroadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it outlives any single service instance within the process. It is a concurrent
     * map that is created on the first registration; a name points to at most one map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Runs before the service has a Context. getString is therefore only reached later, from
     * inside the delete callback.
     */
    public AudioCacheService()
    {
        // Empty rather than null, so setCurrentFile sees "no file yet" and takes its merge path,
        // and equals comparisons against these names stay valid.
        currentName = "";
        queuedName = "";
        deleteListener = new AudioCacheMap.DeleteListener() {

            @Override
            public final void onDelete(String key, String path, boolean deleted)
            {
                // A successful delete is announced with the key and path. A failed one goes out as
                // an ERROR broadcast whose message names the path.
                if(deleted)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };
        // This map is created before statusBroadcaster exists, so it only gets its status listener
        // in onCreate.
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        statusBroadcaster = new AudioCacheControl.StatusListener() {

            @Override
            public final void onStatusChanged(String key, CacheItem.ItemState itemstate)
            {
                // Marks the map as changed, which saveIfChanged later turns into a save.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                // The state travels as its enum name, so receivers can rebuild it with
                // ItemState.valueOf.
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.STATUS", itemstate.name());
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if(statusListener != null)
                    statusListener.onStatusChanged(key, itemstate);
            }
        };
    }

    /**
     * Each call counts one more job. Because the same notification id is used each time, repeated
     * calls update one notification rather than adding new ones.
     */
    private void showForeground(Notification notification)
    {
        activeJobs++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The capacity given to every map this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * A null map removes the entry for name and a non-null one replaces it; a null or empty name
     * is ignored.
     */
    public static void registerCache(String name, AudioCacheMap audiocachemap)
    {
        if(name != null && name.length() > 0)
        {
            if(cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if(cacheRegistry != null)
                if(audiocachemap != null)
                    cacheRegistry.put(name, audiocachemap);
                else
                    cacheRegistry.remove(name);
        }
    }

    /**
     * Returns null when name is null or empty, when nothing has been registered yet, or when name
     * is unknown.
     */
    public static AudioCacheMap findCache(String name)
    {
        if(name != null && name.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(name);
        else
            return null;
    }

    /**
     * Persists a flag in the private preferences file that mergeCache reads, so a file the loader
     * reported missing, or one that has already been merged, is never requested for merging again.
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String name)
    {
        if(name != null && name.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    // For example, the name "a" is stored under the key "notfound_a".
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * is registered under name before the saver starts, because the saver receives only the name.
     */
    private void startSaver(String name, AudioCacheMap audiocachemap)
    {
        if(name != null && name.length() > 0 && audiocachemap != null && !name.equals(savingName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, audiocachemap);
            intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
            savingName = name;
            // Through ContextCompat this is a foreground start on API 26 and later, and a plain
            // startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void switchCache(String name, boolean merge)
    {
        // A registered map is reused. Otherwise a fresh empty map becomes current at once and a
        // load for name is started to fill it. With merge, the previous map's items go into a
        // reused map; a fresh map never gets them.
        AudioCacheMap audiocachemap = findCache(name);
        if(audiocachemap == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(name, cache);
            // The loader's LOADED reply is handled in AudioCacheLoaderReceiver. It acts only if
            // name is still current when the reply arrives, and then calls switchCache again with
            // merge.
            startLoader(name);
        } else
        {
            // A reused map may have had its listeners cleared in onDestroy, or never had them set,
            // so they are attached again before it becomes current.
            audiocachemap.deleteListener = deleteListener;
            audiocachemap.statusListener = statusBroadcaster;
            if(merge && cache != null && audiocachemap != cache)
                audiocachemap.mergeFrom(cache);
            cache = audiocachemap;
        }
        // Set in both branches after the map is swapped, so loader replies for name match
        // currentName from now on.
        currentName = name;
    }

    /**
     * Saves the current map under currentName only if something changed since the last confirmed
     * save; an empty currentName is ignored by startSaver.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
            startSaver(currentName, cache);
    }

    /**
     * Unconditional, and the current map is saved under the given name even when that differs from
     * currentName.
     */
    private void saveCache(String name)
    {
        startSaver(name, cache);
    }

    /**
     * Sent by downloadItem instead of downloading when the cached file already exists.
     */
    private void broadcastAlreadyCached(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI", uri);
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so there are no unsaved changes until the first status change or
     * load.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so new downloads and progress updates all change this one
     * builder. setOnlyAlertOnce stops each update from alerting again, and the "audio_cache"
     * channel is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates. A URI marked both here by downloadItem and again by the
     * DOWNLOADING reply therefore stays as one entry.
     */
    private void markPending(String uri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Nothing happens for an empty name or when a load of the same name is already running. For
     * example, while "a" is being saved, startLoader("a") only sets queuedName to "a"; the SAVED
     * reply for "a" then calls startLoader("a") again, and this time the load starts.
     */
    final void startLoader(String name)
    {
        if(name != null && name.length() > 0 && !name.equals(loadingName))
        {
            if(name.equals(savingName)) { queuedName = name; return; }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
            loadingName = name;
            startService(intent);
            // A queued name that is now started directly no longer needs to wait in the queue.
            if(name.equals(queuedName))
                queuedName = "";
        }
    }

    /**
     * Keeps only one listener; a later call replaces it, and passing null removes it.
     */
    @Override
    public final void setStatusListener(AudioCacheControl.StatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    public final void setItemValue(String key, int value)
    {
        if(cache != null)
            cache.setValue(key, value);
    }

    public final void setItemValueState(String key, int value, CacheItem.ItemState itemstate)
    {
        if(cache != null)
            cache.setValueState(key, value, itemstate);
    }

    public final void setItemState(String key, CacheItem.ItemState itemstate)
    {
        if(cache != null)
            cache.setState(key, itemstate);
    }

    /**
     * Rebroadcasts a completed download with its source URI and destination path, both for the
     * current map and for updates from AudioCacheUpdater.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI", uri);
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean cached)
    {
        if(cache != null)
            cache.setFlag(key, cached);
    }

    /**
     * overwrite set to true skips the cached-file shortcut; autoplay and pendingintent go to the
     * downloader for autoplay. Returns true when already pending, cached with its file present, or
     * queued. Returns false with no cache, an empty key or no network.
     */
    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingintent)
    {
        // Checked first, so asking again for a URI that is already downloading returns true
        // without starting a second job or raising the foreground count.
        if(isPending(uri))
            return true;
        if(cache != null && uri != null && uri.length() > 0)
        {
            // Having the cached flag is not enough on its own. If the file behind it is gone, the
            // code falls through and downloads the item again.
            if(!overwrite && cache.isCached(uri))
            {
                String path = cache.getFilePath(uri);
                if((new File(path)).exists())
                {
                    cache.setState(uri, CacheItem.ItemState.READY);
                    broadcastAlreadyCached(uri, path);
                    return true;
                }
            }
            if(NetworkUtils.isAvailable())
            {
                // The item stays QUEUED until the downloader's DOWNLOADING reply. cancelDownload
                // only acts on items in QUEUED or DOWNLOADING.
                cache.setState(uri, CacheItem.ItemState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The temporary path is stored on the item, while the downloader is given the
                // final path in TO_PATH.
                String tempPath = cache.getTempPath(uri);
                cache.setTempPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI", uri);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY", autoplay);
                // The replies carry this name back. FileDownloaderReceiver compares it with
                // currentName, so a download that finishes after a file switch is routed to
                // AudioCacheUpdater for the file it was started for.
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingintent != null)
                    intent.putExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY_INTENT", pendingintent);
                // The downloader always gets false here. The overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.fentaza.AlfarizkiDev.extra.UNACCEPTABLE_MIME_TYPES", list);
                // Counted and shown only for a download handed to the downloader, whose end
                // lowers activeJobs again.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marked after the start, which is why a second request for the same URI returns
                // at the isPending check.
                markPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string while there is no map.
     */
    public final String getCacheDirectory()
    {
        if(cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    /**
     * Sent both from the map's delete callback and from a successful deleteItem.
     */
    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI", uri);
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * name must not be null. A name marked by markNotFound, or the current file, is never loaded for
     * merging. The loader replies with MERGE_AND_DELETE set, handled in AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String name)
    {
        if(name.length() > 0)
        {
            boolean notFound = false;
            if(name.length() > 0)
            {
                // The same preferences file markNotFound writes.
                SharedPreferences sharedpreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(sharedpreferences != null)
                    notFound = sharedpreferences.getBoolean("notfound_" + name, false);
            }
            // Loading the current file for merging would merge it into itself, so it is skipped.
            if(!notFound && !name.equals(currentName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.MERGE_AND_DELETE", true);
                // loadingName is left alone here, so a merge neither blocks a normal load nor is
                // blocked by one. Its replies are told apart by the MERGE_AND_DELETE extra.
                startService(intent);
            }
        }
    }

    /**
     * Used when deleting a file fails; the message is put in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * name must not be null; an empty name or the current name changes nothing. The first file set
     * adopts the items gathered so far by merging. A later switch first saves the old file under
     * its own name and does not merge.
     */
    public final void setCurrentFile(String name)
    {
        // For example, setCurrentFile("a") with no current file calls switchCache("a", true), so a
        // registered "a" takes in the items gathered so far. A later setCurrentFile("b") registers
        // and saves "a", then switches to "b" without merging.
        if(name.length() > 0)
        {
            if(cache != null)
            {
                if(name.equals(currentName))
                    return;
                if(currentName == null || currentName.length() <= 0)
                {
                    switchCache(name, true);
                    return;
                }
                // Registering the old map under its own name lets a later switch back to it reuse
                // the map through findCache.
                registerCache(currentName, cache);
                saveCache(currentName);
            }
            // Also reached when the map is null after onDestroy; switchCache then either reuses a
            // registered map or creates a fresh one.
            switchCache(name, false);
        }
    }

    /**
     * A null set means nothing is pending, so the result is false.
     */
    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * A plain download that does not skip the cached-file shortcut and does not autoplay.
     */
    public final boolean download(String uri)
    {
        return downloadItem(uri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING get a CANCEL intent. If the downloader answers with
     * CANCELLED, FileDownloaderReceiver sets the state and releases the job.
     */
    public final void cancelDownload(String uri)
    {
        if(cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.ItemState itemstate = cache.getState(uri);
            if(itemstate == CacheItem.ItemState.QUEUED || itemstate == CacheItem.ItemState.DOWNLOADING)
            {
                Intent intent = new Intent("com.fentaza.AlfarizkiDev.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI", uri);
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fentaza.AlfarizkiDev.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(intent);
                return;
            }
        }
    }

    /**
     * Returns true once the map is present, the key is non-empty, a network is reported and the
     * item is flagged as cached, whatever the path turns out to be. A file that exists is deleted
     * off the caller's thread, and the outcome only arrives later through onComplete.
     */
    public final boolean deleteItem(final String key)
    {
        if(cache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(key))
        {
            final String path = cache.getFilePath(key);
            if(path != null && path.length() > 0)
            {
                File file = new File(path);
                if(file.exists())
                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                        @Override
                        public final void onComplete(boolean deleted)
                        {
                            if(deleted)
                            {
                                // The item stays in the map but is no longer flagged as cached,
                                // and it goes back to READY.
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.ItemState.READY);
                                broadcastDeleted(key, path);
                                return;
                            } else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                return;
                            }
                        }
                    })).execute(path);
                else
                {
                    // A flagged file that is already missing is simply unflagged, with no DELETED
                    // broadcast.
                    cache.setFlag(key, false);
                    cache.setState(key, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null while there is no map.
     */
    public final CacheItem getItem(String key)
    {
        if(cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        if(cache != null)
            return cache.containsItem(key);
        else
            return false;
    }

    public final boolean isItemCached(String key)
    {
        if(cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public final String getItemPath(String key)
    {
        if(cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    /**
     * The reverse lookup, from a file path back to its key; it returns an empty string while there
     * is no map.
     */
    public final String getItemKey(String path)
    {
        if(cache != null)
            return cache.getKey(path);
        else
            return "";
    }

    /**
     * Sent after a normal load of the current file and after a merge-load.
     */
    final void broadcastLoaded(String name)
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled loads and cancelled saves, carrying the file name.
     */
    final void broadcastCancelled(String name)
    {
        Intent intent = new Intent();
        intent.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because every registration below uses it. The channel is
     * created before any download can call startForeground with it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        // Notification channels exist from API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance means the notification makes no sound, and VISIBILITY_SECRET keeps it
            // off the lock screen.
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        // The map made in the constructor is normally kept, and is replaced only if it is null or
        // the shared EMPTY map.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Attached here because the constructor's map was created before statusBroadcaster
        // existed.
        cache.statusListener = statusBroadcaster;
        IntentFilter intentfilter;
        // Each receiver is created and registered at most once per instance, and onDestroy sets it
        // back to null.
        if(downloaderReceiver == null)
        {
            intentfilter = new IntentFilter("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentfilter);
        }
        if(saverReceiver == null)
        {
            intentfilter = new IntentFilter("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.SAVED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentfilter);
                // Starts out empty, so no save is considered to be running when the service
                // begins.
                savingName = "";
            }
        }
        if(loaderReceiver == null)
        {
            intentfilter = new IntentFilter("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.LOADED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentfilter);
                // Starts out empty, so no load is considered to be running when the service
                // begins.
                loadingName = "";
            }
        }
        if(updaterReceiver == null)
        {
            intentfilter = new IntentFilter("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast.SAVED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter.addAction("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentfilter);
        }
    }

    /**
     * Receivers are unregistered first, so replies arriving after this point are not handled.
     * savingName is cleared, so saveIfChanged can still start a final save of currentName.
     * Clearing the listeners stops a map left in the registry from calling back into this
     * instance.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only calls super; no cached data is released.
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service, unknown
     * actions are ignored, and the other actions map to saveCache, startLoader, downloadItem or
     * deleteItem.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(!action.equals("com.fentaza.AlfarizkiDev.AudioCache.action.START"))
        {
            if(action.equals("com.fentaza.AlfarizkiDev.AudioCache.action.SAVE_CACHE"))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                // With no FILENAME extra the current file is used; if both are empty, startSaver
                // ignores the request.
                if((name == null || name.length() == 0) && currentName != null && currentName.length() > 0)
                    name = currentName;
                // For example, with ONLY_IF_CHANGED set, lastChangeTime at 500 and lastSaveTime at
                // 800, nothing is saved.
                if(!intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    saveCache(name);
            } else
            if(action.equals("com.fentaza.AlfarizkiDev.AudioCache.action.LOAD_CACHE"))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                if((name == null || name.length() == 0) && currentName != null && currentName.length() > 0)
                    name = currentName;
                // The load's reply changes the map only if this name is current when the reply
                // arrives.
                startLoader(name);
            } else
            if(!action.equals("com.fentaza.AlfarizkiDev.AudioCache.action.SET_ITEM"))
            {
                if(action.equals("com.fentaza.AlfarizkiDev.AudioCache.action.DOWNLOAD"))
                {
                    String uri = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY", false);
                    PendingIntent pendingintent = intent.getParcelableExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY_INTENT");
                    // The result is ignored. A request refused because there is no map, no URI or
                    // no network sends no broadcast.
                    downloadItem(uri, overwrite, autoplay, pendingintent);
                } else
                if(action.equals("com.fentaza.AlfarizkiDev.AudioCache.action.DELETE"))
                    deleteItem(intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI"));
            }
        }
        // After the process is killed the service is not recreated unless start commands are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        // Only calls super; removing the task does not save or stop anything here.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for a cache file that was no
     * longer current. SAVED always rebroadcasts DOWNLOADED for a non-empty key. All three actions
     * release the job when the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.PATH");
                    // The PendingIntent travels in the extras that FileDownloaderReceiver copied
                    // into the updater intent.
                    if(intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingintent = intent.getParcelableExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY_INTENT");
                        if(pendingintent != null)
                            try
                            {
                                // A PendingIntent that has already been cancelled is ignored; the
                                // download is still reported.
                                pendingintent.send();
                            }
                            catch(PendingIntent.CanceledException canceledexception) { }
                    }
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            // Resetting an emptied set to null keeps isPending's null check
                            // meaning "nothing pending".
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // For example, two downloads raise activeJobs to 2. The first end brings
                        // it to 1 and the notification stays; the second brings it to 0, saves
                        // unsaved changes and removes the notification. Clamping keeps the count
                        // from going negative.
                        activeJobs = activeJobs - 1;
                        if(activeJobs <= 0)
                        {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeJobs = activeJobs - 1;
                    if(activeJobs <= 0)
                    {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeJobs = activeJobs - 1;
                    if(activeJobs <= 0)
                    {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
            }
        }
    }


    /**
     * Handles FileDownloader broadcasts. A reply applies to the current map when its
     * AUDIO_CACHE_FILENAME equals currentName or when the map already holds the key. Each reply
     * that applies updates the item's state; ends of pending downloads lower activeJobs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file currently in use
            boolean forCurrentCache = cacheName != null && cacheName.equals(currentName);
            if("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI");
                // A download that applies is marked pending here too, so it is counted even when
                // it was not started through downloadItem.
                if(key != null && key.length() > 0 && (forCurrentCache || cache.containsItem(key)))
                {
                    String path = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH");
                    cache.setState(key, CacheItem.ItemState.DOWNLOADING);
                    markPending(key);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.DOWNLOADING");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI", key);
                    intent1.putExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH", path);
                    // Rebroadcast as an AudioCache event with the same URI and target path.
                    broadcastManager.sendBroadcast(intent1);
                }
            }
            if("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    if(forCurrentCache || cache.containsItem(key))
                    {
                        String path = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH");
                        // The file is now on disk, so the item is flagged as cached and set to
                        // DOWNLOADED.
                        cache.setFlag(key, true);
                        cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingintent = intent.getParcelableExtra("com.fentaza.AlfarizkiDev.extra.AUTOPLAY_INTENT");
                            if(pendingintent != null)
                                try
                                {
                                    pendingintent.send();
                                }
                                catch(PendingIntent.CanceledException canceledexception) { }
                        }
                        // Read before the key is removed from the set below, because removing it
                        // changes what isPending returns. Replies for the current file count as
                        // pending in any case.
                        boolean wasPending = forCurrentCache || isPending(key);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if(wasPending)
                        {
                            activeJobs = activeJobs - 1;
                            if(activeJobs <= 0)
                            {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch can run together with the one above: a reply for another file
                    // whose key the current map also holds updates both.
                    if(!forCurrentCache)
                    {
                        // the download belongs to another cache file, so that file is updated separately
                        String path = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH");
                        if(cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
                        {
                            // Every downloader extra is copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads from the
                            // updater's SAVED reply. The explicit extras are then written over the
                            // copies.
                            Intent intent1 = new Intent("com.fentaza.AlfarizkiDev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                intent1.putExtras(intent.getExtras());
                            intent1.putExtra("com.fentaza.AlfarizkiDev.extra.AUDIO_CACHE_FILENAME", cacheName);
                            intent1.putExtra("com.fentaza.AlfarizkiDev.extra.KEY", key);
                            intent1.putExtra("com.fentaza.AlfarizkiDev.extra.PATH", path);
                            // Started as a foreground service through ContextCompat, as is done
                            // for the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent1);
                        }
                    }
                }
            } else
            if("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentCache || cache.containsItem(key)))
                {
                    // Both values default to 0. setProgress with a maximum of 0 and a determinate
                    // bar shows no progress bar, which is what happens when the total size is
                    // unknown.
                    long progressBytes = intent.getLongExtra("com.fentaza.AlfarizkiDev.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.fentaza.AlfarizkiDev.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.TO_PATH");
                    String name = "";
                    if(path != null)
                    {
                        // file name without its directory
                        name = path;
                        // For example, "/data/a/song.mp3" gives "song.mp3". A backslash is looked
                        // for only when there is no slash, and a path with neither is used whole.
                        int slash = path.lastIndexOf('/');
                        if(slash < 0)
                            slash = path.lastIndexOf('\\');
                        if(slash >= 0)
                            name = path.substring(slash + 1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentCache || cache.containsItem(key)))
                {
                    // Cancelled items keep their entry with state CANCELLED; a pending job is then
                    // released as for the other ends.
                    cache.setState(key, CacheItem.ItemState.CANCELLED);
                    if(forCurrentCache || isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeJobs = activeJobs - 1;
                        if(activeJobs <= 0)
                        {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentCache || cache.containsItem(key)))
                {
                    // The downloader's message, if any, is sent in the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    cache.setState(key, CacheItem.ItemState.ERROR);
                    String message = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.ERROR");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra("com.fentaza.AlfarizkiDev.extra.FILE", message);
                        broadcastManager.sendBroadcast(intent1);
                    } else
                        broadcastError();
                    if(forCurrentCache || isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeJobs = activeJobs - 1;
                        if(activeJobs <= 0)
                        {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader replies in two modes. Replies with MERGE_AND_DELETE come from
     * mergeCache and fold another file into the current map. Other replies finish a normal load of
     * the current file, or clear loadingName on failure.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                if(name != null && name.length() > 0)
                {
                    if(intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded cache with the current one, then drop its file
                        boolean merged = false;
                        // Only a map registered under name can be merged. If none is found,
                        // nothing changes and no LOADED broadcast is sent.
                        if(name.length() > 0 && !name.equals(currentName))
                        {
                            AudioCacheMap audiocachemap = findCache(name);
                            if(audiocachemap != null)
                            {
                                if(audiocachemap != null)
                                {
                                    audiocachemap.deleteListener = deleteListener;
                                    audiocachemap.statusListener = statusBroadcaster;
                                    if(audiocachemap != cache && cache != null)
                                        audiocachemap.mergeFrom(cache);
                                    cache = audiocachemap;
                                    // The combined map becomes the current one and is registered
                                    // under the current file's name.
                                    registerCache(currentName, cache);
                                }
                                // Cache files live by name in the app's private files directory,
                                // which is where getFileStreamPath looks.
                                File file = getFileStreamPath(name);
                                String path = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    (new FileDeleteTask(new FileDeleteCallback(AudioCacheService.this, path))).execute(path);
                                }
                                // Marking the file and dropping its registry entry keep it from
                                // being merged again.
                                markNotFound(AudioCacheService.this, name);
                                if(name.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(name);
                                merged = true;
                            }
                        }
                        if(merged)
                        {
                            // Marks the merged result as unsaved, so the next saveIfChanged writes
                            // it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            return;
                        }
                    } else
                    if(name.equals(currentName))
                    {
                        // Switching with merge adopts the registered map for the current name,
                        // folding in the items of the map that was current.
                        switchCache(name, true);
                        if(name.equals(queuedName))
                            queuedName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        // Cleared only on this path; a LOADED reply for a name that is no longer
                        // current leaves loadingName as it is.
                        loadingName = "";
                    }
                }
                // Every LOADED reply ends here, whether or not it was applied.
                return;
            }
            if("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                // Replies for any name other than the running load are ignored.
                if(name != null && name.equals(loadingName))
                {
                    broadcastCancelled(name);
                    loadingName = "";
                }
                return;
            }
            if("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                if(intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.MERGE_AND_DELETE", false))
                {
                    // A missing file requested for merging is recorded, so mergeCache never asks
                    // for it again, and no broadcast is sent.
                    markNotFound(AudioCacheService.this, name);
                    return;
                }
                if(name != null && name.equals(loadingName))
                {
                    // A missing file during a normal load is reported as an ERROR broadcast with
                    // an empty FILE.
                    broadcastError();
                    loadingName = "";
                }
                return;
            }
            if("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                // Errors while loading a file for merging are not broadcast.
                if(!intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.MERGE_AND_DELETE", false) && name != null && name.equals(loadingName))
                {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver replies for the save named in savingName. All three outcomes clear
     * savingName and start any queued load, but only SAVED moves lastSaveTime forward, so after
     * CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                if(name != null && name.equals(savingName))
                {
                    // Uses the time the reply arrived, so every change with an earlier time counts
                    // as saved from now on.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent1 = new Intent();
                    intent1.setAction("com.fentaza.AlfarizkiDev.AudioCache.broadcast.SAVED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(intent1);
                    savingName = "";
                    if(queuedName != null && queuedName.length() > 0)
                    {
                        // startLoader clears queuedName itself when it starts the queued name.
                        // Clearing it again below covers the case where startLoader returned
                        // without starting, for example because that load was already running.
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }
            if("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                if(name != null && name.equals(savingName))
                {
                    // The cancelled save is reported with its file name, while lastSaveTime stays
                    // unchanged.
                    broadcastCancelled(name);
                    savingName = "";
                    if(queuedName != null && queuedName.length() > 0)
                    {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }
            if("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
                if(name != null && name.equals(savingName))
                {
                    // A failed save is reported as an ERROR broadcast with an empty FILE.
                    broadcastError();
                    savingName = "";
                    if(queuedName != null && queuedName.length() > 0)
                    {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

}
