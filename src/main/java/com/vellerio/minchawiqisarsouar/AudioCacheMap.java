/*
 * Keeps the audio cache's records by source uri in a LinkedHashMap ordered by access, so every get
 * or put makes a record the most recent. The least recently used record is evicted once the size
 * passes capacity. Setters create records on demand through entry, while getters fall back to an
 * unstored empty record, so only writes can cause an eviction. Public methods lock on the map;
 * read and write convert to and from the JSON metadata file that the loader, saver and updater
 * use. evict deletes a dropped record's file and tells deleteListener.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio cache's records by source uri, at most capacity of them: the least recently used one
 * goes, with its file, when another is added. The loader and saver keep it in a metadata file in
 * the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * Capacity 0: any record added to it is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheInterface.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order, which makes the eldest entry the least
        // recently used one rather than the first inserted.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after inserting. For example, with capacity 2, adding a third
                // record evicts whichever of the other two was touched least recently.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final CacheItem item) {
        // Records without a file on disk are dropped silently. deleteListener hears only of
        // attempted deletions, along with whether they worked.
        if (item.path == null || !new File(item.path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean ok) {
                if (deleteListener != null) {
                    deleteListener.onDeleted(item.uri, item.path, ok);
                }
            }
        }).execute(item.path);
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** Adds the records of other that this map does not have. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Records are shared, not copied, and this map's own record wins on a clash. The snapshot
        // lets other be iterated while only this map's lock is held.
        for (CacheItem item : other.snapshot()) {
            if (!items.containsKey(item.uri)) {
                items.put(item.uri, item);
            }
        }
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<CacheItem>(items.values());
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** There is a downloaded file for key. */
    public synchronized boolean isCached(String key) {
        // Only a record marked downloaded counts; whether its file still exists is not checked
        // here.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing key yields CacheItem.empty() without storing it, so reading never adds a
        // record.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        // The listener is called while this map's lock is held.
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChange(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheItemState state) {
        entry(key).progress = progress;
        setState(key, state);
    }

    public synchronized String getPath(String key) {
        // A missing record or a null path gives an empty string, never null.
        String path = getItem(key).path;
        return path != null ? path : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /** The folder downloaded files go to, in the app's storage. */
    public String getDirectory() {
        // Prefers the app's external files folder and falls back to internal storage when that is
        // unavailable; the folder is not created here.
        Context context = NetworkChecker.context;
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /** The name of uri's file: its last path segment, made unique by the uri's hash. */
    public String getFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String createPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    /** Adds the records of the metadata file filename that this map does not have. */
    public void read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            // The whole file is parsed before the lock is taken. Records already in the map are
            // kept over the file's. Each put counts toward capacity, so a file with more rows than
            // that leaves only the last ones read, and the earlier ones are evicted with their
            // files deleted. A bad row or an unknown state name becomes an IOException, leaving
            // the rows read before it in the map.
            JSONArray rows = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String uri = row.getString("uri");
                    if (items.containsKey(uri)) {
                        continue;
                    }
                    CacheItem item = new CacheItem(uri);
                    item.path = row.optString("path", null);
                    item.downloaded = row.getBoolean("downloaded");
                    item.state = CacheItem.CacheItemState.valueOf(row.getString("state"));
                    item.progress = row.getInt("progress");
                    items.put(uri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
    }

    /** Writes every record to the metadata file filename. */
    public void write(Context context, String filename) throws IOException {
        try {
            JSONArray rows = new JSONArray();
            for (CacheItem item : snapshot()) {
                JSONObject row = new JSONObject();
                row.put("uri", item.uri);
                // org.json's put removes the key for a null path, and read's optString turns the
                // missing key back into null.
                row.put("path", item.path);
                row.put("downloaded", item.downloaded);
                row.put("state", item.state.name());
                row.put("progress", item.progress);
                rows.put(row);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", rows).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("Cannot write audio cache " + filename, e);
        }
    }
}
