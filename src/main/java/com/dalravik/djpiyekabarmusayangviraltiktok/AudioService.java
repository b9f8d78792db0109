/*
 * Each start command replaces the current MediaPlayer with a new one, prepared asynchronously and
 * started once ready. The static playlist is shared across threads and service instances.
 * onCompletion finds the finished URL in it and calls play again, which reads the cache file name
 * kept from the last start command. A null URL, a bad source or the end of the list stops the
 * service, and onDestroy releases the player.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. Each start plays the track URL it carries with MediaPlayer, or the
 * cached file where the named AudioCacheService cache holds one; when a track ends, the next track
 * of the playlist the managers handed over plays. Stopping the service stops playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    private static final String EXTRA_URL = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioService.extra.URL";
    private static final String EXTRA_CACHE_FILENAME = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioService.extra.CACHE_FILENAME";

    /**
     * Static, as the managers hand it over from their worker threads whether or not the service
     * runs.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    String url;
    private String cacheFileName;

    /**
     * The URL may be null; play then stops the service.
     */
    static Intent createPlayIntent(Context context, String url, String cacheFileName)
    {
        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CACHE_FILENAME, cacheFileName);
        return intent;
    }

    static void onPlaylistLoaded(Playlist value)
    {
        playlist = value;
    }

    static void onPlaylistExpanded(Playlist value)
    {
        playlist = value;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Stored before play, which reads it; tracks started on completion reuse this value.
        this.cacheFileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
        play(intent.getStringExtra(EXTRA_URL));
        // Not sticky, so a killed service is not recreated with a null intent, and every call here
        // has one.
        return START_NOT_STICKY;
    }

    private void play(String value)
    {
        // Releasing first makes a new start replace the playing track rather than overlap it.
        releasePlayer();
        this.url = value;
        // The screen may reset the player before any track was chosen: nothing to play then.
        if (value == null) {
            stopSelf();
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(this.cacheFileName);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        try {
            // A cached URL plays from its file path; anything else is passed to the player as
            // given.
            this.player.setDataSource((cache != null && cache.isCached(value)) ? cache.getFilePath(value) : value);
            this.player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
    }

    /**
     * Plays the track after the finished one in the kept playlist. Nothing follows the last track
     * or a URL the playlist does not hold, and the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Playlist current = playlist;
        if (current != null) {
            // The bound i + 1 < size keeps the last index out of the search. With three tracks,
            // finishing the second plays the third; finishing the third matches nothing and stops.
            // A URL listed twice follows its first match.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                if (current.tracks.get(i).url.equals(this.url)) {
                    play(current.tracks.get(i + 1).url);
                    return;
                }
            }
        }
        stopSelf();
    }

    private void releasePlayer()
    {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
