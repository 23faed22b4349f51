/*
 * Runs AudioCacheService downloads against a local HttpServer on a free port, which serves good
 * audio, a 404, an HTML page and a transfer that stops halfway until released. The tests cover
 * queueing and skipping repeated requests, progress notifications, autoplay, foreground state,
 * saving the cache, already-cached and overwrite requests, a download that finishes after a switch
 * to another cache, and failed or cancelled transfers that leave no file.
 */
package com.obnedex.nadira.abde.basiyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AudioCacheTestBase {

    /**
     * 40000 bytes need several 16384-byte reads; the i * 7 pattern means a shifted or truncated
     * copy fails the byte comparison.
     */
    private final byte[] audio = new byte[40000];
    /**
     * halfSent lets the test wait until half of /slow.mp3 has been sent.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * release holds the slow handler until the test has cancelled, or until the test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
            server.createContext(name, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The exact Content-Length makes TOTAL_BYTES equal audio.length, which the
                // notification's maximum is checked against.
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio);
                }
            });
        }
        server.createContext("/missing.mp3", exchange -> {
            // -1 sends the 404 without a body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A 200 status means only the content type can cause this request to be rejected.
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, audio.length / 2);
                out.flush();
                halfSent.countDown();
                // The handler blocks here; the timeout keeps the server thread from waiting
                // forever.
                release.await(10, TimeUnit.SECONDS);
                // Once the downloader has disconnected, this write fails, and the catch below
                // ignores it.
                out.write(audio, audio.length / 2, audio.length / 2);
            } catch (IOException | InterruptedException e) {
                // The downloader went away.
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing first lets a blocked slow handler finish before the server stops.
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
    }

    @Test
    public void downloadsEachUriToItsOwnFileOnce() throws IOException {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        // Loads a named cache first, so the downloads go into a cache that has a file name.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "downloads.cache"));
        runNextWorker(AudioCacheLoader.class);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download("/a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // QUEUED is set as soon as the command is handled, before any worker runs.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(a).status);
        command(download("/b.mp3"));
        // A URI still pending is accepted without a second request.
        assertTrue(service.download(a, false, false, null));

        // Workers run in start order, so this is the download of a.
        runNextWorker(FileDownloader.class);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(a).status);
        assertTrue(service.isCached(a));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getPath(a)).toPath()));
        assertEquals(a, received("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(service.getPath(a), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent is sent once the download has finished.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the download, the progress notification shows 40000 of 40000.
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Still in the foreground, because b is pending.
        assertFalse(shadowOf(service).isForegroundStopped());

        runNextWorker(FileDownloader.class);
        assertTrue(service.isCached(b));
        assertNotEquals(service.getPath(a), service.getPath(b));
        // Once the last download is done, the foreground ends and an AudioCacheSaver start is
        // queued.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Nothing else is queued, which shows the repeated request for a started no download.
        assertNull("the repeated request started a download", shadowOf(app).getNextStartedService());

        // Already in cache, no download; with OVERWRITE the old file makes room.
        String oldPath = service.getPath(a);
        command(download("/a.mp3"));
        assertEquals(oldPath, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // A request answered from the cache leaves the item READY.
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        command(download("/a.mp3").putExtra(EXTRA + "OVERWRITE", true));
        // With OVERWRITE, the old file is deleted and DELETED is broadcast with its path before
        // the new download runs.
        assertEquals(oldPath, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(oldPath).exists());
        runNextWorker(FileDownloader.class);
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getPath(a)).toPath()));
    }

    @Test
    public void aDownloadFinishedAfterItsCacheWasLeftIsRecordedInThatCache() throws IOException {
        String a = url("/a.mp3");
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "left.cache"));
        runNextWorker(AudioCacheLoader.class);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download("/a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Switching to another cache while the download of a is still queued.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "next.cache"));

        // Runs order: the download finishes, then the new cache loads, then the updater records
        // the result in the cache that was left.
        runNextWorker(FileDownloader.class);
        runNextWorker(AudioCacheLoader.class);
        Intent update = runNextWorker(AudioCacheUpdater.class);
        assertEquals("left.cache", update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        String path = update.getStringExtra(EXTRA + "PATH");
        // The in-memory map of the cache that was left received the update.
        CacheItem inMemory = AudioCacheService.getCache("left.cache").getItem(a);
        assertEquals(CacheItem.Status.DOWNLOADED, inMemory.status);
        assertTrue(inMemory.flag);
        assertEquals(path, inMemory.path);
        // The saved file holds the update as well.
        assertTrue(AudioCacheLoader.read(app, "left.cache").isCached(a));
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(a, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The new current cache does not know the URI.
        assertFalse(service.isReady(a));
    }

    @Test
    public void failedOrStoppedDownloadsLeaveNoFile() throws InterruptedException {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            command(download(path));
            runNextWorker(FileDownloader.class);
            // The path is passed as the message, so a failure shows which case broke.
            assertEquals(path, CacheItem.Status.ERROR, service.getItem(url(path)).status);
            // No file is left at the generated path.
            assertFalse(path, new File(service.getPath(url(path))).exists());
        }
        assertEquals(2, received("AudioCache.broadcast.ERROR").size());

        command(download("/slow.mp3"));
        // The worker is built by hand because runNextWorker would wait for a result that comes
        // only after cancellation.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Waiting until bytes are on disk means the cancellation has a real partial file to
        // delete.
        waitFor(() -> new File(service.getPath(url("/slow.mp3"))).length() > 0);
        // destroy sets cancelled; release then lets the blocked read return, so the loop sees the
        // flag.
        downloader.destroy();
        release.countDown();
        waitFor(() -> received("FileDownloader.broadcast.CANCELLED").size() == 1);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/slow.mp3")).status);
        assertFalse(new File(service.getPath(url("/slow.mp3"))).exists());
    }
}
