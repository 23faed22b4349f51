/*
 * An immutable value for one cached URI. AudioCacheMap replaces whole items instead of changing
 * them, so an item read under the lock stays consistent after the lock is released.
 */
package com.obnedex.nadira.abde.basiyte;

/**
 * One entry of an AudioCacheMap: where the audio is stored, whether it is on disk (flag), what is
 * happening to it and how far its download got.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String path;
    public final boolean flag;
    public final Status status;
    public final int progress;

    public CacheItem(String path, boolean flag, Status status, int progress) {
        this.path = path;
        this.flag = flag;
        this.status = status;
        this.progress = progress;
    }

    public static CacheItem empty() {
        // The empty path means that no file is stored; AudioCacheMap.setPath relies on it to skip
        // deleting a file.
        return new CacheItem("", false, Status.READY, 0);
    }
}
