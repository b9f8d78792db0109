/*
 * Runs on the IntentService worker thread, one request at a time. It fills a fresh AudioCacheMap
 * from the named file in the app's private files directory. Only when the whole file reads does it
 * register the map with AudioCacheService under that name. The result goes back as a local
 * broadcast with the file name and the request's MERGE_AND_DELETE flag, unchanged and false when
 * absent.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file FILENAME, registers it under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the name and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
        String action;
        try {
            // A new map with no delete listener; a failed load never reaches registerCache, so the
            // registered cache stays as it was.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            map.load(this.getFileStreamPath(fileName));
            AudioCacheService.registerCache(fileName, map);
            action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException ex) {
            action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", fileName);
        reply.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
