/*
 * Tests deleting a cached entry through the DELETE command and through AudioCacheService.delete.
 * The cases are: only the requested file goes and its item returns to READY; a file that is
 * already gone resets the item silently; an unknown URI is refused; a failed delete reports ERROR
 * with the path and keeps the item; a delete running when the service is destroyed still finishes
 * on the map it started with.
 */
package com.obnedex.nadira.abde.basiyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest extends AudioCacheTestBase {

    /**
     * Puts the URI in the current cache as downloaded to the given file.
     */
    private void cached(String uri, File file) {
        // The path goes straight into the service's cache field, which the tests can reach because
        // they share the package.
        service.cache.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);
    }

    @Test
    public void deleteRemovesTheCachedFileOfThatUriOnly() throws IOException {
        command(action("START"));
        File a = new File(app.getFilesDir(), "a.mp3");
        File b = new File(app.getFilesDir(), "b.mp3");
        // Real empty files under the app's files directory, so the test can check that the right
        // one disappears.
        assertTrue(a.createNewFile() && b.createNewFile());
        cached("http://host/a.mp3", a);
        cached("http://host/b.mp3", b);

        command(action("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"));
        waitFor(() -> received("AudioCache.broadcast.DELETED").size() == 1);
        Intent deleted = received("AudioCache.broadcast.DELETED").get(0);
        assertEquals("http://host/a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(a.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(a.exists());
        assertFalse(service.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/a.mp3").status);
        assertTrue(b.exists() && service.isCached("http://host/b.mp3"));

        // A file already gone resets the item without a broadcast; an unknown URI is refused.
        assertTrue(b.delete());
        // true even though no second DELETED broadcast follows; the count below stays at 1.
        assertTrue(service.delete("http://host/b.mp3"));
        idle();
        assertFalse(service.isCached("http://host/b.mp3"));
        assertEquals(1, received("AudioCache.broadcast.DELETED").size());
        assertFalse(service.delete("http://host/unknown.mp3"));
    }

    @Test
    public void aFailedDeleteIsBroadcastAsErrorWithThePath() throws IOException {
        command(action("START"));
        File folder = new File(app.getFilesDir(), "full");
        // File.delete cannot remove a folder that is not empty, which makes the delete fail every
        // time.
        assertTrue(folder.mkdirs() && new File(folder, "inside").createNewFile());
        cached("http://host/c.mp3", folder);

        service.delete("http://host/c.mp3");
        waitFor(() -> received("AudioCache.broadcast.ERROR").size() == 1);
        assertEquals("Unable to delete file " + folder.getPath(), received("AudioCache.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The item is still flagged after the failure.
        assertTrue(service.isCached("http://host/c.mp3"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedStillClearsTheItem() throws IOException {
        command(action("START"));
        File d = new File(app.getFilesDir(), "d.mp3");
        assertTrue(d.createNewFile());
        cached("http://host/d.mp3", d);
        // The map is kept because the service and its current cache are gone after destroy.
        AudioCacheMap map = service.cache;

        service.delete("http://host/d.mp3");
        controller.destroy();
        // Clearing controller stops the @After hook from destroying the service a second time.
        controller = null;
        // DELETED still arrives after destroy, since the test's own receiver stays registered.
        waitFor(() -> received("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(d.exists());
        assertFalse(map.isCached("http://host/d.mp3"));
    }
}
