/*
 * Writes a cache map that was published under a file name to the app's private file of that name,
 * and reports SAVED, CANCELLED or ERROR as a local broadcast. onHandleIntent runs as a foreground
 * service for the length of one write. save and foregroundNotification are shared with
 * AudioCacheUpdater, which writes files the same way.
 */
package com.obnedex.nadira.abde.basiyte;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app's private file of
 * that name. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This differs from the updater's 3, so the saver's and the updater's notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This comes first because a service started in the foreground has to call startForeground
        // promptly, before the write, which may be slow.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        // No map is held under that name, so nothing is written and no file is created or changed.
        if (map == null) {
            action = "com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                save(this, filename, map);
                action = "com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Runs on every path after the broadcast; passing true also removes the notification.
        stopForeground(true);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the earlier contents of the file, and the stream is closed even
        // when write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * Shown while a cache file is written, on the channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The notification has only an icon and the ongoing flag, so it has no text and the user
        // cannot swipe it away.
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
