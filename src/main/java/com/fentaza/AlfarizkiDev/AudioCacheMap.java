/*
 * Holds a cache's items in a LinkedHashMap whose insertion order makes the first entry the oldest.
 * item() adds missing keys and evicts past maxItems, and every setter goes through it, so writing
 * an unknown key creates it. Readers and setters lock the map itself, while status listeners are
 * told after that lock is released. save turns the items into a JSON array in an app-private file,
 * and load reads them back in the same order. mergeFrom copies another map's missing items in
 * through the same eviction path.
 */
package com.fentaza.AlfarizkiDev;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one audio cache, keyed by URI, oldest first. Past maxItems the oldest item is
 * evicted and its cached file deleted. Saved as JSON in an app-private file named by the cache.
 */
public class AudioCacheMap
{
    /**
     * With maxItems 0, every item added is evicted at once and item() returns a detached item.
     * Setters on EMPTY therefore keep nothing, though setState still tells the status listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener
    {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Told once per evicted cached item, with its file path and whether the file is now gone. It
     * runs while this map's lock is held.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheControl.StatusListener statusListener;
    private final int maxItems;
    /**
     * Insertion-ordered, and get does not reorder it, so reading or updating an item never makes
     * it newer.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxItems, DeleteListener deleteListener)
    {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of key, added when absent; adding past maxItems evicts the oldest item.
     */
    private CacheItem item(String key)
    {
        // Callers hold this map's lock, except load, which fills a map no other thread has yet.
        // The removal through the iterator below relies on that.
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
            Iterator<CacheItem> oldest = items.values().iterator();
            // Example: with maxItems 3 holding a, b and c, adding d makes the size 4, so a is
            // removed. If maxItems is 0, the item just added is removed too.
            while(items.size() > maxItems)
            {
                CacheItem evicted = oldest.next();
                oldest.remove();
                // Only items marked cached have a file to delete; other items leave the map
                // without any notice.
                if(evicted.flag)
                {
                    File file = new File(getFilePath(evicted.key));
                    // Counts as deleted when the file was removed or was already absent.
                    boolean deleted = file.delete() || !file.exists();
                    if(deleteListener != null)
                        deleteListener.onDelete(evicted.key, file.getPath(), deleted);
                }
            }
        }
        return item;
    }

    private void tellStatus(String key, CacheItem.ItemState state)
    {
        // Read once into a local, so a listener cleared on another thread between the check and
        // the call cannot become a call on null.
        AudioCacheControl.StatusListener listener = statusListener;
        if(listener != null)
            listener.onStatusChanged(key, state);
    }

    synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key yields a fresh item that is not stored: state READY, value 0, not cached.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.ItemState getState(String key)
    {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.ItemState state)
    {
        synchronized(this)
        {
            item(key).state = state;
        }
        // Called after the lock is released, so a listener that calls back into this map does not
        // run while the lock is held.
        tellStatus(key, state);
    }

    void setValueState(String key, int value, CacheItem.ItemState state)
    {
        synchronized(this)
        {
            CacheItem item = item(key);
            item.value = value;
            item.state = state;
        }
        tellStatus(key, state);
    }

    synchronized void setValue(String key, int value)
    {
        item(key).value = value;
    }

    synchronized void setFlag(String key, boolean flag)
    {
        item(key).flag = flag;
    }

    synchronized boolean isCached(String key)
    {
        return getItem(key).flag;
    }

    /**
     * The Music folder on external storage, for example /sdcard/Music.
     */
    String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The cache directory plus the key's last path segment.
     */
    String getFilePath(String key)
    {
        return new File(getDirectory(), key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    String getTempPath(String key)
    {
        // This is the same .part suffix that FileDownloader gives the temporary file of its
        // target.
        return getFilePath(key) + ".part";
    }

    synchronized void setTempPath(String key, String path)
    {
        item(key).tempPath = path;
    }

    /**
     * The key whose file path is path, or "".
     */
    synchronized String getKey(String path)
    {
        // Scans in insertion order, so when several keys map to the same path the oldest key is
        // returned.
        for(String key : items.keySet())
            if(getFilePath(key).equals(path))
                return key;
        return "";
    }

    private synchronized List<CacheItem> snapshot()
    {
        return new ArrayList<>(items.values());
    }

    /**
     * Adds copies of the items of map that this one lacks.
     */
    void mergeFrom(AudioCacheMap map)
    {
        // The other map's items are copied under its own lock first, and then this map is locked
        // once per item. The two locks are never held together.
        for(CacheItem other : map.snapshot())
            synchronized(this)
            {
                // Items this map already has keep their own values. New ones are added as newest
                // and may evict this map's oldest items: merging 2 new items into a full map of 5
                // pushes out its 2 oldest.
                if(!items.containsKey(other.key))
                    copy(other, item(other.key));
            }
    }

    private static void copy(CacheItem from, CacheItem to)
    {
        to.state = from.state;
        to.value = from.value;
        to.flag = from.flag;
        to.tempPath = from.tempPath;
    }

    void save(Context context, String name) throws IOException
    {
        JSONArray array = new JSONArray();
        // The whole array is built before the file is opened, so a JSON failure leaves the
        // previous file untouched.
        try
        {
            // Each item becomes an object such as
            // {"key":…,"state":"DOWNLOADED","value":0,"flag":true,"tempPath":""}, in map order
            // with the oldest first.
            for(CacheItem item : snapshot())
                array.put(new JSONObject().put("key", item.key).put("state", item.state.name())
                        .put("value", item.value).put("flag", item.flag).put("tempPath", item.tempPath));
        }
        catch(JSONException e)
        {
            throw new IOException(e);
        }
        try(OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the cache file name; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String name) throws IOException
    {
        // Sized from the file's length so that readFully reads it whole. For a missing file the
        // length is 0, and openFileInput then throws FileNotFoundException, which callers tell
        // apart from other errors.
        byte[] bytes = new byte[(int)context.getFileStreamPath(name).length()];
        try(DataInputStream in = new DataInputStream(context.openFileInput(name)))
        {
            in.readFully(bytes);
        }
        // Capped at the default size, whatever the number of entries saved in the file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                // Entries go through item() in file order, so the order is restored and eviction
                // applies. With a cap of 2 and three cached entries a, b and c, adding c evicts a
                // and deletes a's file. A repeated key keeps its first position and takes the
                // later values.
                CacheItem item = map.item(json.getString("key"));
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported like bad JSON, as an IOException.
                item.state = CacheItem.ItemState.valueOf(json.getString("state"));
                item.value = json.getInt("value");
                item.flag = json.getBoolean("flag");
                item.tempPath = json.getString("tempPath");
            }
        }
        catch(JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }
}
