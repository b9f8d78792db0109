/*
 * Keeps a bounded, insertion-ordered map from URL to CacheItem; every method touching the entries
 * is synchronized, so it can be used from several threads. Setters create missing entries through
 * obtain, and every insertion goes through put, which trims the oldest entries past maxSize and
 * hands the downloaded files of evicted ones to FileDeleter, reporting back through
 * DeleteListener. Status changes reach statusListener while the lock is held. save and load carry
 * only the URL, file name and downloaded flag, so progress and status start fresh after a load.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: entries by URL, oldest first, with their files in the
 * cache directory. Holding more than its size drops the oldest entry and deletes its downloaded
 * file. Saved as plain text, one entry a line: URL, file name and 1 or 0 for downloaded, split by
 * tabs.
 */
public class AudioCacheMap {

    /**
     * Gets the evicted entry's key, the path its file had and FileDeleter's success flag; the
     * entry is already gone from the map by then.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Holds nothing: anything put in it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Has no setter here; setStatus and updateItem call it with the map's lock held.
     */
    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Iteration runs oldest first. Updating an existing URL keeps its place, since insertion order
     * ignores re-insertion, so only new URLs push old ones out.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's folder in the public Music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "djpiyekabarmusayangviraltiktok").getAbsolutePath();
    }

    /**
     * The URL's own file name behind a hash of the whole URL, so URLs ending alike get different
     * files.
     */
    public String generateFileName(String key) {
        // Example: a key whose hashCode is 255 and whose guessed name is song.mp3 gives
        // ff_song.mp3; a negative hash prints as eight hex digits.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The entry's file in the cache directory, or "" while it has no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.fileName != null ? new File(this.getDirectory(), item.fileName).getPath() : "";
    }

    public String getTempPath(String key) {
        // Derived from the key alone, so it exists before the entry has a stored file name.
        return new File(this.getDirectory(), this.generateFileName(key) + ".tmp").getPath();
    }

    public synchronized void setFileName(String key, String fileName) {
        // Like the other setters, it adds a missing entry and so can evict the oldest one.
        this.obtain(key).fileName = fileName;
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        this.obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        this.obtain(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        this.obtain(key).status = status;
        this.notifyStatus(key, status);
    }

    public synchronized void updateItem(String key, int progress, CacheItem.Status status) {
        CacheItem item = this.obtain(key);
        item.progress = progress;
        item.status = status;
        this.notifyStatus(key, status);
    }

    /**
     * The entry, or an empty one that the map does not keep.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return this.getItem(key).status;
    }

    public synchronized boolean hasEntry(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Takes in the other map's entries; they replace this map's entries for the same URLs.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Each entry goes through put: a known URL keeps its place but takes the other map's
            // CacheItem object, and new URLs are appended and may evict. With maxSize 3, this
            // holding A, B, C and other holding D, A is dropped.
            this.put(entry.getKey(), entry.getValue());
        }
    }

    synchronized void save(File file) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                // One line per entry: URL, tab, file name or nothing, tab, 1 or 0; an entry with
                // no file name writes an empty middle field.
                out.write(entry.getKey() + "\t" + (item.fileName != null ? item.fileName : "") + "\t" + (item.downloaded ? "1" : "0") + "\n");
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads entries saved by save into this map; a missing file throws FileNotFoundException.
     */
    synchronized void load(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so the count is checked against what
                // was written.
                String[] fields = line.split("\t", -1);
                if (fields.length != 3) {
                    // Lines read before a bad one stay in the map.
                    throw new IOException("Not a cache file: " + file);
                }
                // Existing entries are overwritten field by field, and reading more lines than
                // maxSize evicts the first ones read, deleting their downloaded files.
                CacheItem item = this.obtain(fields[0]);
                item.fileName = fields[1].length() > 0 ? fields[1] : null;
                item.downloaded = "1".equals(fields[2]);
            }
        } finally {
            in.close();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        this.items.put(key, item);
        // Taken after the insert, so the iterator starts at the oldest entry; with maxSize 0 the
        // new entry itself is removed at once.
        Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
        while (this.items.size() > this.maxSize) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            // Looked up before removal because getFilePath needs the entry; an entry not
            // downloaded or without a file name yields "" and keeps its file.
            String path = entry.getValue().downloaded ? this.getFilePath(entry.getKey()) : "";
            oldest.remove();
            if (path.length() > 0) {
                this.deleteFile(entry.getKey(), path);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(key, path, success);
                }
            }
        }).execute(new String[] { path });
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }
}
