/*
 * Robolectric tests for folding a saved cache file into the current in-memory cache, and for
 * requests that name a cache found neither in memory nor on disk. Each test sends intents to the
 * services and then runs the queued work of the named service class with runNextWorker. Only after
 * that does it check the broadcasts it received and the service state, so every step happens in a
 * fixed order.
 */
package com.obnedex.nadira.abde.basiyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MergeTest extends AudioCacheTestBase {

    /**
     * Starts the service with an empty cache current under the given name. Caches stay in memory
     * across tests, so each test uses names of its own.
     */
    private void startWithCurrent(String filename) {
        // A LOAD_CACHE request only queues the load, so the worker is run here to make the named
        // cache current before the test goes on.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
        runNextWorker(AudioCacheLoader.class);
    }

    private void mergeAndDelete(String filename) {
        // Unlike startWithCurrent, this starts AudioCacheLoader directly with MERGE_AND_DELETE
        // set, so the named file is merged into whatever cache is current rather than replacing
        // it.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNextWorker(AudioCacheLoader.class);
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentCacheAndDeleted() throws IOException {
        // The old cache is written with the static saver only, so it exists as a file and is never
        // the current cache.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://host/old.mp3", "/music/old.mp3");
        old.setItemFlag("http://host/old.mp3", true);
        AudioCacheSaver.save(app, "old.cache", old);
        startWithCurrent("current.cache");
        // This entry exists only in the current cache; checking it after the merge shows the merge
        // adds entries rather than replacing the cache.
        service.setItemStatus("http://host/new.mp3", CacheItem.Status.READY);

        mergeAndDelete("old.cache");
        // The LOADED broadcast names the merged file, not the current one.
        assertEquals("old.cache", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/old.mp3"));
        assertEquals("/music/old.mp3", service.getPath("http://host/old.mp3"));
        assertTrue(service.isReady("http://host/new.mp3"));
        // The merge keeps the very same map object registered as current.cache.
        assertSame(service.cache, AudioCacheService.getCache("current.cache"));
        File oldFile = app.getFileStreamPath("old.cache");
        // The old file is deleted after the merge has been broadcast, so the test polls until it
        // is gone.
        waitFor(() -> !oldFile.exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
    }

    @Test
    public void cachesThatAreNowhereAreMarkedNotFoundOrCancelled() {
        // gone.cache was never saved or put in memory, so the merge finds nothing, marks the name
        // not found and broadcasts no LOADED.
        startWithCurrent("other.cache");
        mergeAndDelete("gone.cache");
        assertTrue(AudioCacheService.isNotFound(app, "gone.cache"));
        // Marking is per requested name: a name never asked for is not reported as not found.
        assertFalse(AudioCacheService.isNotFound(app, "never.cache"));
        assertTrue(received("AudioCache.broadcast.LOADED").isEmpty());

        // A SET_DOWNLOADED for a cache that is nowhere gives exactly one CANCELLED broadcast,
        // creates no file and broadcasts no DOWNLOADED.
        app.startService(new Intent("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "nowhere.cache")
                .putExtra(EXTRA + "KEY", "http://host/a.mp3")
                .putExtra(EXTRA + "PATH", "/music/a.mp3"));
        runNextWorker(AudioCacheUpdater.class);
        assertEquals(1, received("AudioCacheUpdater.broadcast.CANCELLED").size());
        assertFalse(app.getFileStreamPath("nowhere.cache").exists());
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }
}
