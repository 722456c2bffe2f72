/*
 * Keeps one cache file's entries in an access-ordered LinkedHashMap, so the front always holds the
 * least recently used key. Setters create missing entries through track, which trims the eldest
 * entries past maxSize, deleting their downloaded files and telling deleteListener. save and load
 * turn the entries into and out of a JSON array written in map order, so reloading rebuilds the
 * same recency order.
 */
package com.ObviLix.sansinternet;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The tracked keys of one cache file, least recently used first. Past maxSize the eldest entry is
 * dropped and its downloaded file deleted. The services read and write it from their own threads,
 * so every access holds its lock.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String filename, boolean deleted);
    }

    /**
     * With size zero every entry added is trimmed at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    /**
     * The third argument true orders by access: get in getItem, isCached and track moves a key to
     * the end, while containsKey and iterating values leave the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Volatile so a listener set from another thread is seen; each use copies it to a local before
     * the null check.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added, so a read alone never trims anything.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            track(key).status = status;
        }
        // Called after the lock is released, so the map is not held while the listener runs.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Two separate lock holds, so another thread may see the new progress before the new
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilePath(String key, String path) {
        track(key).filePath = path;
    }

    String getFileName(String key) {
        String path = getFilePath(key);
        // With no '/' lastIndexOf gives -1 and the whole path is returned; "/a/b.mp3" gives
        // "b.mp3".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String createFilePath(String key) {
        // The name is guessed from the key alone, with no content disposition or MIME type.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * The app's own folder on external storage, which needs no permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ObviLix.sansinternet/files/audio_cache").getAbsolutePath();
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    void merge(AudioCacheMap other) {
        // other's items are copied under other's lock and added under this one, so the two locks
        // are never held together and two maps merging into each other can't deadlock.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Existing keys win. Each put appends, so merged items rank as newer than this
                // map's own and trim may evict this map's eldest. The CacheItem objects are shared
                // with other, so later changes through either map show in both.
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                    trim();
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Built under the lock, so the array is one consistent snapshot in eldest-first order.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("filePath", item.filePath)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        // Replaces the file's contents; the stream is closed even when the write fails.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries saved in file, eldest first. A missing file throws FileNotFoundException, an
     * unreadable one IOException.
     */
    synchronized void load(File file) throws IOException {
        String text = readText(file);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Keys are appended in file order, rebuilding the saved recency order; a key
                // already present is updated and moved to the end. trim runs per entry, so with
                // maxSize 3 a file of 5 entries keeps its last 3.
                CacheItem item = track(object.getString("key"));
                item.filePath = object.getString("filePath");
                item.downloaded = object.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown name; it is rethrown
                // below with the file named, and entries read before the bad one stay in the map.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /**
     * The whole of a UTF-8 text file; a missing one throws FileNotFoundException.
     */
    static String readText(File file) throws IOException {
        // Reads the file as one array sized from its length; a missing file gives length 0 and
        // then FileNotFoundException from the stream.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }

    /**
     * Callers must hold the lock; the get moves an existing key to most recent.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<CacheItem> eldest = items.values().iterator();
        // Walks from the eldest; maxSize 2 with three entries removes only the first.
        while (items.size() > maxSize && eldest.hasNext()) {
            CacheItem item = eldest.next();
            eldest.remove();
            // Only entries marked downloaded with a non-empty path lose their file, and the
            // listener learns whether the delete succeeded.
            if (item.downloaded && item.filePath.length() > 0) {
                boolean deleted = new File(item.filePath).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.key, item.filePath, deleted);
                }
            }
        }
    }
}
