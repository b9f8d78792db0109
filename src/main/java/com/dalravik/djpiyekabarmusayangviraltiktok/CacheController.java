/*
 * Lets a bound client pick the current cache file by name, read and change its entries' download
 * state and hear their status changes.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * The calls a bound client makes on the audio cache service, reached through CacheBinder.
 */
public interface CacheController {

    /**
     * Told of every status change of an entry in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * The player screen passes null before unbinding, so null must be accepted.
     */
    void setStatusListener(StatusListener listener);

    void setCurrentFile(String name);

    boolean isCached(String url);

    CacheItem getItem(String url);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    void mergeCache(String name);
}
