/*
 * Streams one HTTP resource into a file. After the response is accepted it broadcasts DOWNLOADING,
 * then PROGRESS after each chunk, then DOWNLOADED, CANCELLED or ERROR at the end. The
 * IntentService runs requests one at a time on its worker thread. onDestroy sets cancelled on the
 * main thread, and the copy loop checks it between reads. A file that has been partly written is
 * deleted on cancel and on I/O failure.
 */
package com.obnedex.nadira.abde.basiyte;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI with a GET request into TO_PATH. Every result broadcast carries the extras of
 * the request, so AudioCacheService gets back what it tagged the download with.
 */
public class FileDownloader extends IntentService {

    /**
     * volatile because onDestroy writes it on the main thread while the worker thread reads it; it
     * is never set back, so cancellation lasts for the rest of this instance.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Stopping the service cancels the transfer in progress after the read that is under way.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obnedex.nadira.abde.basiyte.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // This check runs before any network access; without OVERWRITE, an existing file is left
        // as it is and the request ends with ERROR.
        if (file.exists() && !overwrite) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }
        boolean written = false;
        HttpURLConnection http = null;
        try {
            // openConnection does not send anything; the request goes out when getResponseCode is
            // called below.
            http = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                http.setRequestProperty("Accept", acceptHeader);
            }
            int code = http.getResponseCode();
            String contentType = http.getContentType();
            // "text/html; charset=utf-8" gives "text/html". A missing header gives "", which
            // matches only a list that contains "". Locale.ROOT keeps the lower-casing independent
            // of the device language.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            // A response outside 2xx never opens the file, so an existing file that was meant to
            // be overwritten is kept.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + http.getResponseMessage());
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type: " + mimeType);
            } else {
                // The value is -1 when the server sends no length, and it is passed on unchanged
                // as TOTAL_BYTES.
                long totalBytes = http.getContentLengthLong();
                long progressBytes = 0;
                broadcast(intent, "com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.DOWNLOADING");
                // From here on the target may be partly written, so the catch below deletes it.
                written = true;
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    // cancelled is checked only before each read, so a read that is blocked has to
                    // return or fail before the loop notices. 40000 bytes with this 16384-byte
                    // buffer take at least three reads.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Each PROGRESS broadcast carries the running total, not the size of the
                        // chunk.
                        Intent progress = result(intent, "com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.obnedex.nadira.abde.basiyte.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.obnedex.nadira.abde.basiyte.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // By this point the try-with-resources has closed both streams, so the file is
                // complete, or can be deleted.
                if (cancelled) {
                    file.delete();
                    broadcast(intent, "com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.CANCELLED");
                } else {
                    broadcast(intent, "com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.DOWNLOADED");
                }
            }
        } catch (IOException e) {
            // A partial file is never left behind.
            if (written) {
                file.delete();
            }
            // An I/O failure after cancellation is reported as CANCELLED rather than ERROR.
            if (cancelled) {
                broadcast(intent, "com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.CANCELLED");
            } else {
                broadcastError(intent, e.toString());
            }
        } finally {
            if (http != null) {
                // Runs on every path, including the early error broadcasts.
                http.disconnect();
            }
        }
    }

    private Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra means that results carry FROM_URI, TO_PATH and any tags the
        // caller added.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.ERROR");
        // The message is the status line, the rejected content type, the existing-file notice, or
        // the exception's text.
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
