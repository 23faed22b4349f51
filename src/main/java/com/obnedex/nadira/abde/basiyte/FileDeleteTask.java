/*
 * A one-shot AsyncTask that deletes files on a background thread and reports a single combined
 * result to an optional callback on the main thread.
 */
package com.obnedex.nadira.abde.basiyte;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files given to execute off the main thread and reports on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starting from paths.length > 0 makes a call with no paths report failure. delete is
        // evaluated before && result, so every file is still tried after an earlier failure: for
        // ["x", "y"] where x fails, y is deleted and the result is false.
        boolean result = paths.length > 0;
        for (String path : paths) {
            result = new File(path).delete() && result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no callback, the result is dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
