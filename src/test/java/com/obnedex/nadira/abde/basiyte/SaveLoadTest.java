/*
 * Robolectric tests for writing the current cache to a file and reading it back through the
 * SAVE_CACHE and LOAD_CACHE actions. They cover the round trip and the ONLY_IF_CHANGED shortcut,
 * and show that a missing or corrupt file yields an ERROR broadcast. A load sent while a save is
 * pending waits for that save, and a load that finishes after its cache stopped being current is
 * dropped without blocking later loads. Calling putCache with null between steps removes the
 * in-memory copy, so a following load has to read the file.
 */
package com.obnedex.nadira.abde.basiyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest extends AudioCacheTestBase {

    private static Intent save(String filename) {
        return action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent load(String filename) {
        return action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void aSavedCacheIsLoadedBackAsTheCurrentOne() throws InterruptedException {
        // START gives the service a current cache for the entries below to live in.
        command(action("START"));
        // The path is set on the map itself, while flag and status go through the service.
        service.cache.setPath("http://host/a.mp3", "/music/a.mp3");
        service.setItemFlag("http://host/a.mp3", true);
        service.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.READY);

        command(save("saved.cache"));
        runNextWorker(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("saved.cache").exists());
        assertEquals("saved.cache", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The same conditional save with nothing changed since the last save starts no worker at
        // all.
        command(save("saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull("saved with nothing changed", shadowOf(app).getNextStartedService());
        Thread.sleep(2);
        // After a 2 ms pause, setting b to the status it already has still counts as a change, so
        // this conditional save starts a worker.
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.READY);
        command(save("saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runNextWorker(AudioCacheSaver.class);

        // As after a restart: only the file is left.
        AudioCacheService.putCache("saved.cache", null);
        command(load("saved.cache"));
        // This status is set after the load was requested but before its worker runs.
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        // Until the worker runs, the current cache does not hold the file's entries, so a is not
        // ready yet.
        assertFalse(service.isReady("http://host/a.mp3"));
        runNextWorker(AudioCacheLoader.class);
        assertEquals("saved.cache", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        CacheItem a = service.getItem("http://host/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals("/music/a.mp3", service.getPath("http://host/a.mp3"));
        assertTrue(service.isCached("http://host/a.mp3"));
        // What was set while loading wins over the file.
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://host/b.mp3").status);
    }

    @Test
    public void aMissingOrBrokenFileIsAnErrorAndALoadWaitsForTheRunningSave() throws IOException {
        command(action("START"));
        service.setItemStatus("http://host/x.mp3", CacheItem.Status.READY);
        command(save("kept.cache"));
        runNextWorker(AudioCacheSaver.class);
        // Only the file is left for kept.cache, so the load further down has to read it.
        AudioCacheService.putCache("kept.cache", null);

        // none.cache was never written, so loading it fails with the first ERROR broadcast.
        command(load("none.cache"));
        runNextWorker(AudioCacheLoader.class);
        assertEquals(1, received("AudioCache.broadcast.ERROR").size());

        service.setItemStatus("http://host/y.mp3", CacheItem.Status.READY);
        // This save names no file, and it writes none.cache, the name the failed load left as
        // current.
        command(action("SAVE_CACHE"));
        command(load("kept.cache"));
        // Only the saver has been started; the load is held back until the save finishes.
        assertEquals("the load did not wait for the save", 1, shadowOf(app).getAllStartedServices().size());
        runNextWorker(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("none.cache").exists());
        // The load reads kept.cache as it was first saved: x is ready, while y was set only on
        // none.cache and is not.
        runNextWorker(AudioCacheLoader.class);
        assertEquals("kept.cache", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isReady("http://host/x.mp3"));
        assertFalse(service.isReady("http://host/y.mp3"));

        try (OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // These five bytes cannot be read as a cache, so this load gives the second ERROR.
            out.write(new byte[] {0, 0, 0, 9, 0});
        }
        command(load("bad.cache"));
        runNextWorker(AudioCacheLoader.class);
        assertEquals(2, received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void aLoadThatEndsAfterItsCacheWasLeftDoesNotBlockTheNextLoad() throws IOException {
        // An empty cache saved to disk, then its load is queued.
        AudioCacheSaver.save(app, "earlier.cache", new AudioCacheMap(null));
        command(load("earlier.cache"));
        // stay.cache is put in memory and made current before the earlier load's worker runs.
        AudioCacheService.putCache("stay.cache", new AudioCacheMap(null));
        command(load("stay.cache"));
        // That worker finishes after the current cache has moved on to stay.cache, so no LOADED is
        // broadcast.
        runNextWorker(AudioCacheLoader.class);
        assertTrue(received("AudioCache.broadcast.LOADED").isEmpty());

        // A fresh load of the same name still runs to completion, so the dropped load left nothing
        // blocking it.
        AudioCacheService.putCache("earlier.cache", null);
        command(load("earlier.cache"));
        runNextWorker(AudioCacheLoader.class);
        assertEquals("earlier.cache", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
