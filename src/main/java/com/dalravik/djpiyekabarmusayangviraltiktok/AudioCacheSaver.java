/*
 * Looks up the map AudioCacheService has registered under the requested name and writes it to the
 * same-named file in the app's private files directory on the worker thread. A name with no
 * registered map and a failed write both answer ERROR. The static startForeground also serves
 * AudioCacheUpdater, giving both services the same notification under different ids.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and answers SAVED
 * or ERROR with the name. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent, since a service started with
        // startForegroundService has to call startForeground soon after it starts.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // save holds the map's lock for the whole write, so changes from other threads
                // wait and the file gets one consistent snapshot.
                map.save(this.getFileStreamPath(fileName));
                action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Puts a cache service in the foreground on the "audio_cache" channel. Only AudioCacheService
     * starts the saver and the updater, and its onCreate has made the channel by then.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build());
    }
}
