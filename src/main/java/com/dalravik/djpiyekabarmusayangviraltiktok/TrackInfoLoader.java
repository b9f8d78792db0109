/*
 * Each start() spawns a new named thread that runs the lookup once. The lookup opens the URL with
 * empty request headers, reads three metadata keys, always releases the retriever, and only then
 * calls onResult exactly once. Because the callbacks arrive off the main thread, a receiver that
 * touches views must move that work to the main thread itself.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre with MediaMetadataRetriever on a thread of its own and
 * reports to its TrackCallback from that thread: a failure first through onMessage (-1 for a
 * source the retriever refuses, -3 for one it cannot read), then the TrackResult through onResult.
 */
final class TrackInfoLoader implements Runnable
{
    interface TrackCallback
    {
        void onResult(TrackResult result);

        void onMessage(String message, int code);
    }

    private final String url;
    private final TrackCallback callback;

    TrackInfoLoader(String url, TrackCallback callback)
    {
        this.url = url;
        this.callback = callback;
    }

    void start()
    {
        new Thread(this, "TrackInfoLoader").start();
    }

    @Override
    public void run()
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackResult result;
        try {
            retriever.setDataSource(this.url, new HashMap<String, String>());
            result = new TrackResult(readInfo(retriever), false);
        } catch (IllegalArgumentException e) {
            this.callback.onMessage(e.getMessage(), -1);
            result = new TrackResult(null, true);
        } catch (RuntimeException e) {
            this.callback.onMessage(e.getMessage(), -3);
            result = new TrackResult(null, true);
        } finally {
            try {
                // Runs on every path, including when onMessage throws, so the retriever is always
                // released.
                retriever.release();
            } catch (IOException e) {
                // Nothing was read from it after this point.
            }
        }
        this.callback.onResult(result);
    }

    /**
     * Null when the track has none of the three; otherwise each missing one becomes "".
     */
    private static TrackInfo readInfo(MediaMetadataRetriever retriever)
    {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // For example, artist "Musa" and genre "Dance" with no album give TrackInfo("Musa", "",
        // "Dance").
        if (artist == null && album == null && genre == null) {
            return null;
        }
        return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
    }
}
