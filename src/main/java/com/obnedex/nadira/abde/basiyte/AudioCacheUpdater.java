/*
 * Records a download that finished after the service had moved on to a different cache. It takes
 * the in-memory map published under AUDIO_CACHE_FILENAME, or reads it from its file. It then sets
 * the key's path, flag and DOWNLOADED status, writes the file back, and broadcasts SAVED,
 * CANCELLED or ERROR. Like the saver, it stays in the foreground for the length of the work.
 */
package com.obnedex.nadira.abde.basiyte;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache that is no longer current, taken from memory or else from
 * its file, and saves that file. The result carries the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForeground runs before the action check, and stopForeground runs at the end, so an
        // intent with any other action still meets the foreground requirement.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        if ("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.KEY");
            String path = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.PATH");
            String action;
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A map read here is not published, so the change reaches only the file; null
                    // means the file is missing as well.
                    map = AudioCacheLoader.read(this, filename);
                }
                if (map == null) {
                    action = "com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    // setPath goes first, so an older file at a different path is deleted; the
                    // flag and status follow, and setItemStatus notifies the map's statusListener
                    // if one is set.
                    map.setPath(key, path);
                    map.setItemFlag(key, true);
                    map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                    // An in-memory map is saved too, which keeps its file in step with memory.
                    AudioCacheSaver.save(this, filename, map);
                    action = "com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException e) {
                action = "com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.ERROR";
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // All request extras are copied, including KEY and PATH, so the receiver can tell
            // which download this result is for.
            result.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        stopForeground(true);
    }
}
