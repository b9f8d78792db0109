/*
 * Handles only SET_DOWNLOADED; any other action is ignored and gets no reply. It prefers the map
 * registered in AudioCacheService, so the in-memory copy and the file agree. Failing that it loads
 * the file, and it starts from an empty map when the file does not exist. After marking the entry
 * it saves the whole map back to that file.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one saved in
 * that file, else a new one) and saves it there. Answers SAVED or ERROR with the request's extras.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.KEY");
            String path = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.PATH");
            String action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.ERROR";
            try {
                File file = this.getFileStreamPath(fileName);
                // A registered map is changed in place, so its status listener hears the
                // DOWNLOADED change, and a new key can evict its oldest entries as any insert
                // does.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                // Every map keeps its files in the same directory, so the name locates the file.
                map.setFileName(key, new File(path).getName());
                map.setFlag(key, true);
                // A map built here has no status listener, so this only records the status, which
                // save does not write.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            Intent reply = new Intent(action);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // The reply carries every extra of the request, so receivers get back KEY, PATH and
            // AUDIO_CACHE_FILENAME.
            reply.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
