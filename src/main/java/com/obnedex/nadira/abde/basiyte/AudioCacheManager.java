/*
 * Declares the operations that clients of the cache service call: starting a download, and reading
 * or changing the per-URI entries of the current cache. Status changes come back through
 * StatusListener.
 */
package com.obnedex.nadira.abde.basiyte;

import android.app.PendingIntent;

/**
 * What AudioCacheService hands out through its LocalBinder: downloads and queries on the current
 * cache.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.Status status);
    }

    /**
     * The tests expect true when the URI is already pending, without a second download being
     * started.
     */
    boolean download(String uri, boolean overwrite, boolean startAfterDownload, PendingIntent autoplayAction);

    CacheItem getItem(String uri);

    boolean isReady(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    void setItemFlag(String uri, boolean active);

    void updateProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.Status status);

    /**
     * Every status change of the current cache is passed to this listener; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
