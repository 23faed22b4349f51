/*
 * Loads a saved cache file on the IntentService worker thread, hands the parsed map to
 * AudioCacheService.putCache under the same name, and reports the outcome as a local broadcast.
 * onHandleIntent delegates parsing to read, which builds the map through AudioCacheMap.read. The
 * three outcomes (file missing, loaded, I/O failure) each get their own action, so a receiver can
 * tell them apart by action alone and match the result to its request by the echoed extras.
 */
package com.obnedex.nadira.abde.basiyte;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME and publishes its map with AudioCacheService.putCache.
 * FILENAME and MERGE_AND_DELETE come back in the result as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // read returns null only when the file is absent; a truncated file or an unknown
            // status throws instead and ends up as ERROR, with nothing handed over.
            AudioCacheMap map = read(this, filename);
            if (map == null) {
                action = "com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // The map is handed over before LOADED is sent, so the map already exists on the
                // service side when a receiver reacts to LOADED.
                AudioCacheService.putCache(filename, map);
                action = "com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException e) {
            action = "com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
        result.putExtra("com.obnedex.nadira.abde.basiyte.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns null when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap result = null;
        File file = context.getFileStreamPath(filename);
        if (file.exists()) {
            // A map built here has no ItemListener, so path replacements made on it later delete
            // old files without reporting them.
            result = new AudioCacheMap(null);
            try (InputStream in = new FileInputStream(file)) {
                // If read throws partway, the entries read so far are lost with the local map,
                // because the exception leaves this method before the return.
                result.read(in);
            }
        }
        return result;
    }
}
