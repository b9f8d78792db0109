/*
 * Holds one URL's cache state in fields that other classes in the package read and change
 * directly; a new entry starts READY, with no file name, not downloaded and zero progress.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * One entry of an AudioCacheMap: the download state of one URL and the name of its file in the
 * cache directory.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;

    /**
     * Name of the file in the cache directory, or null before one is given.
     */
    String fileName;

    /**
     * Set once the file is downloaded, cleared when it is deleted.
     */
    boolean downloaded;

    /**
     * Bytes downloaded so far.
     */
    int progress;

    /**
     * A fresh entry: READY, no file, nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
