/*
 * Setters go through obtain and so add an entry for an unknown key, while the readers don't. Each
 * get and put counts as a use, and each insertion can evict. Items hold a bare file name that
 * filePath joins to the external "audio" directory. Maps are built by readFrom in AudioCacheLoader
 * and AudioCacheUpdater and saved by writeTo in AudioCacheSaver and AudioCacheUpdater.
 */
package com.calvibex.unsabiodijo;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by URL, at most size of them: past it the least recently used entry
 * is dropped, its file deleted and deleteListener told. Saved to and loaded from a cache file as a
 * JSON array of [key, path, downloaded] entries, least recently used first.
 */
public class AudioCacheMap {

    interface OnDeleteListener {

        void onDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * With size 0 any insertion makes size() 1 > 0, so the new entry is dropped at once: EMPTY
     * never keeps an entry and has no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    /**
     * Read through AudioCacheMap.this at each eviction, so a listener set after construction is
     * told too.
     */
    OnDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, OnDeleteListener deleteListener) {

        this.deleteListener = deleteListener;

        // The true flag orders entries by access, least recently used first, which is both the
        // eviction order and the order writeTo saves in.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

                // Here size is the constructor's limit and size() the current count; with a limit
                // of 2 the third distinct key makes 3 > 2 and the eldest goes.
                if (size() <= size) {

                    return false;
                }

                String path = filePath(eldest.getValue());
                File file = new File(path);
                // Short-circuits: no path or no file counts as success, and delete is tried only
                // on an existing file.
                boolean success = path.isEmpty() || !file.exists() || file.delete();

                if (AudioCacheMap.this.deleteListener != null) {

                    AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                }

                return true;
            }
        };
    }

    /**
     * Creating the item here means any setter on a new key is an insertion that can evict the
     * eldest entry.
     */
    private CacheItem obtain(String key) {

        CacheItem item = items.get(key);

        if (item == null) {

            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private String filePath(CacheItem item) {

        if (item == null || item.path == null || item.path.isEmpty()) {

            return "";
        }

        return getDirectory() + File.separator + item.path;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {

        CacheItem item = items.get(key);

        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {

        CacheItem item = items.get(key);

        // An unknown key gets a fresh default item that isn't stored, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        setProgressAndStatus(key, obtain(key).progress, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {

        CacheItem item = obtain(key);
        item.progress = progress;
        item.status = status;

        if (statusListener != null) {

            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * A file name of the key's own that keeps the URL's extension.
     */
    String createPath(String key) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A name-based UUID from the key's bytes, so the same URL always maps to the same name;
        // for ".../one.mp3" the extension is "mp3" and the name ends in ".mp3".
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();

        return extension.isEmpty() ? name : name + "." + extension;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    synchronized String getPartialPath(String key) {
        return getItem(key).path;
    }

    synchronized String getFilePath(String key) {
        return filePath(items.get(key));
    }

    String getDirectory() {
        return new File(AndromoApplication.getInstance().getExternalFilesDir(null), "audio").getAbsolutePath();
    }

    /**
     * Other's entries join this map and win over its own.
     */
    synchronized void merge(AudioCacheMap other) {

        // Locks this map, then other; items are copied field by field, and each new key added can
        // evict this map's eldest entries.
        synchronized (other) {

            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {

                CacheItem item = obtain(entry.getKey());
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                item.path = entry.getValue().path;
                item.downloaded = entry.getValue().downloaded;
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {

        JSONArray entries = new JSONArray();

        // Only key, path and downloaded are written, so items read back start READY with progress
        // 0.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

            entries.put(new JSONArray().put(entry.getKey()).put(entry.getValue().path).put(entry.getValue().downloaded));
        }

        FileOutputStream out = new FileOutputStream(file);

        try {

            out.write(entries.toString().getBytes("UTF-8"));
        } finally {

            out.close();
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException {

        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));

        try {

            in.readFully(bytes);
        } finally {

            in.close();
        }

        JSONArray entries = new JSONArray(new String(bytes, "UTF-8"));
        // Without a listener, entries read past the default size still evict the eldest and delete
        // its file.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        for (int i = 0; i < entries.length(); i++) {

            JSONArray entry = entries.getJSONArray(i);
            cache.setPath(entry.getString(0), entry.getString(1));
            cache.setDownloaded(entry.getString(0), entry.getBoolean(2));
        }

        return cache;
    }
}
