/*
 * Keeps one immutable CacheItem per URI and saves or loads the whole map in a binary format. Every
 * setter reads the current item, or the empty default, and puts a replacement that changes one
 * field, so the first set on an unknown URI adds it. Listener fields are copied into locals and
 * called outside the lock, so a callback may call back into the map. generatePath chooses file
 * names that clash with neither existing files nor other items, and write and read round-trip the
 * map.
 */
package com.obnedex.nadira.abde.basiyte;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded audio by URI: its path, flag (the file is on disk), status and progress. The workers
 * read and change it on their own threads, so every access holds the map's lock; the listeners are
 * called after it is released.
 */
public class AudioCacheMap {

    public interface ItemListener {
        void onDelete(String from, String to, boolean success);
    }

    /**
     * A shared instance that has no ItemListener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Each use copies the field into a local first, so a concurrent change to null between the
     * check and the call cannot cause a NullPointerException.
     */
    public volatile ItemListener itemListener;
    public volatile AudioCacheManager.StatusListener statusListener;
    /**
     * Guarded by this map's monitor; absorb copies another map's items only while holding that
     * map's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * An item that is not in the map is returned as CacheItem.empty().
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Because of this fallback, the getters for an unknown URI return "", false, READY and 0
        // without adding an entry.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True as soon as the map holds the URI, whatever its status.
     */
    public synchronized boolean isReady(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        // The nested call to getItem takes the same monitor again, which Java monitors allow.
        return getItem(uri).flag;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        CacheItem item = getItem(uri);
        // On an unknown URI this creates an entry from the empty defaults, so isReady returns true
        // for it afterwards.
        items.put(uri, new CacheItem(item.path, flag, item.status, item.progress));
    }

    public synchronized void updateProgress(String uri, int progress) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.path, item.flag, item.status, progress));
    }

    public void setItemStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = getItem(uri);
            items.put(uri, new CacheItem(item.path, item.flag, status, item.progress));
        }
        // The listener is read and called after the lock is released, so it runs without the lock
        // and may call into the map.
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(uri, status);
        }
    }

    /**
     * A replaced path whose file still exists is deleted, and the outcome is reported to
     * itemListener.
     */
    public void setPath(String uri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = getItem(uri);
            // oldPath is "" for a new item, and the length check below then skips the deletion, so
            // no file is touched.
            oldPath = item.path;
            items.put(uri, new CacheItem(path, item.flag, item.status, item.progress));
        }
        // An unchanged path points to the new file itself, and deleting it would throw away the
        // fresh download.
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                // This disk work runs outside the lock; a failed delete is still reported, with
                // success false.
                boolean success = oldFile.delete();
                ItemListener listener = itemListener;
                if (listener != null) {
                    listener.onDelete(uri, oldPath, success);
                }
            }
        }
    }

    /**
     * A path in getCacheDir() named after the last segment of the URI, e.g. "http://host/a.mp3?x=1"
     * gives "a.mp3", then "a-1.mp3" while that name is taken by a file or another item.
     */
    public synchronized String generatePath(String uri) {
        // Without a slash, lastIndexOf returns -1, and the +1 keeps the whole string.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Every character other than a letter, a digit, '.', '_' or '-' becomes '_'; for example
        // "my song.mp3" becomes "my_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name such as ".mp3" whole as the base with no extension, so its
        // candidates are ".mp3-1", ".mp3-2" and so on.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        // Both the disk and the other items are checked, because an item's path can be reserved
        // before its file exists. With "a.mp3" and "a-1.mp3" already taken, i reaches 2 and the
        // result is "a-2.mp3".
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(getCacheDir(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The caller must hold this map's lock; generatePath is the only caller and is synchronized.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The public Music directory of external storage.
     */
    public String getCacheDir() {
        // This method does not create the directory; it only returns its path.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Takes over every entry of other; where both hold a URI, other's entry wins.
     */
    public void absorb(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copying under other's lock and then putting under this map's lock means the two monitors
        // are never held together, so two maps absorbing each other at the same time cannot
        // deadlock.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            // Items are immutable, so both maps can hold the same CacheItem objects.
            items.putAll(copy);
        }
    }

    /**
     * The save format: the item count, then for each item its URI, path, flag, status name and
     * progress.
     */
    public void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // One lock covers the count and all the entries, so the count written always matches the
        // number of entries that follow.
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.flag);
                // Statuses are stored by enum name, so a renamed or removed constant makes older
                // files fail to read with the IOException below.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // This method only flushes; the caller owns the stream and closes it.
        out.flush();
    }

    /**
     * Reads what write wrote into this map.
     */
    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A zero or negative count reads no entries.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item;
            try {
                // Java evaluates the arguments from left to right, which matches the write order
                // of path, flag, status and progress.
                item = new CacheItem(in.readUTF(), in.readBoolean(), CacheItem.Status.valueOf(in.readUTF()), in.readInt());
            } catch (IllegalArgumentException e) {
                // valueOf throws IllegalArgumentException for an unknown name; wrapping it gives
                // callers a single failure type. Entries put before this point stay in the map.
                throw new IOException("Unknown status", e);
            }
            // Each entry is put under the lock separately, not in one block for the whole file.
            synchronized (this) {
                items.put(uri, item);
            }
        }
    }
}
