/*
 * Robolectric test that START sets up the audio_cache notification channel and that binding
 * returns the service itself as the AudioCacheManager. A status change is checked on both paths it
 * takes: the registered listener and a STATUS_CHANGE broadcast carrying the status and the URI.
 * The manager's queries answer from the current cache and give defaults for an unknown key.
 */
package com.obnedex.nadira.abde.basiyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndBindTest extends AudioCacheTestBase {

    @Test
    public void startThenBindHandsOutTheManagerWhoseStatusChangesAreBroadcastAndListened() {
        command(action("START"));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // START has registered the channel with the id audio_cache and the display name checked
        // here.
        assertEquals("Audio downloads", notificationManager.getNotificationChannel("audio_cache").getName().toString());

        // The binder is cast without a check; getService must return the service object itself.
        AudioCacheManager manager = ((LocalBinder<AudioCacheManager>) service.onBind(new Intent())).getService();
        assertSame(service, manager);
        List<String> heard = new ArrayList<>();
        manager.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));

        manager.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        // The listener's entry is checked only after idle() has run.
        idle();
        assertEquals(List.of("http://host/a.mp3 QUEUED"), heard);
        Intent change = received("AudioCache.broadcast.STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));

        // The queries answer from the current cache.
        assertTrue(manager.isReady("http://host/a.mp3"));
        // A QUEUED item counts as ready but not yet as cached; it becomes cached once the flag and
        // progress are set below.
        assertFalse(manager.isCached("http://host/a.mp3"));
        manager.setItemFlag("http://host/a.mp3", true);
        manager.updateProgress("http://host/a.mp3", 40);
        CacheItem item = manager.getItem("http://host/a.mp3");
        assertTrue(item.flag);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(manager.isCached("http://host/a.mp3"));
        // For an unknown key the queries give not ready, an empty path and still a non-null item.
        assertFalse(manager.isReady("http://host/b.mp3"));
        assertEquals("", manager.getPath("http://host/b.mp3"));
        assertNotNull(manager.getItem("http://host/b.mp3"));
    }
}
