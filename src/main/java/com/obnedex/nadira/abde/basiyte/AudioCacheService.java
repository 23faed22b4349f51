/*
 * Keeps an in-memory map of audio items keyed by URI, downloads audio into it through a separate
 * FileDownloader service, and stores the map in named files through separate saver, loader and
 * updater services. Requests arrive either as start commands in onStartCommand or as calls on the
 * bound AudioCacheManager interface. Results come back as local broadcasts to four inner receivers
 * registered in onCreate; these update the current map, the pending-download set and the
 * foreground notification, then send AudioCache broadcasts of their own. Maps sit in a static
 * table keyed by file name, so switching back to a file reuses a map already in memory. Saves and
 * loads run one after another: a load asked for during a save waits in pendingFilename until the
 * saver reports. Each download request counts in activeDownloads, and the service stays in the
 * foreground until that count drops back to zero.
 */
package com.obnedex.nadira.abde.basiyte;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing AudioCacheManager lets a bound client call the same operations that the
 * start-command actions trigger, on the same current map.
 */
public class AudioCacheService extends Service implements AudioCacheManager {


    /**
     * The same ID serves for startForeground and for the progress updates in
     * FileDownloaderReceiver, so progress replaces the foreground notification rather than adding
     * a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final  String SHARED_PREFS_KEY = "AudioCacheService";
    /**
     * markNotFound stores "notfound_" plus a file name as true, and isNotFound reads that same
     * key, so both must build it the same way.
     */
    private static final  String SHARED_PREFS_NOTFOUND_PREFIX = "notfound_";
    /**
     * onCreate creates this channel on Android O and later, and getNotificationBuilder posts to
     * it.
     */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Static, so maps outlive any one service instance and stay reachable by name through
     * getCache; putCache creates the table on first use, and a ConcurrentHashMap allows access
     * from more than one thread.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * File name the current map belongs to, or empty before any load or switch. download tags each
     * request with it, and FileDownloaderReceiver compares the tag with it to decide whether a
     * result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * Non-empty while a saver runs for that name; startSaver will not start a second save for the
     * same name, and switchCurrent defers loads while it is set.
     */
    private String savingFilename;
    /**
     * Non-empty while a load for that name runs; startLoad refuses a second load of the same name,
     * and loader results other than LOADED are handled only when they name it.
     */
    private String loadingFilename;
    /**
     * Load deferred by switchCurrent because a save was running; each saver outcome starts it and
     * clears it.
     */
    private String pendingFilename = "";
    /**
     * Compared with lastChangeTime by hasChanged; updateLastSave sets it to savingTime, not to the
     * time the SAVED result arrived.
     */
    private long lastSaveTime;
    /**
     * When the running save started. Its SAVED result counts only changes up to then as saved.
     */
    private long savingTime;
    /**
     * Wall-clock time of the last item status change or cache load, set by updateLastChange.
     */
    private long lastChangeTime;
    private AudioCacheLoaderReceiver     loaderReceiver;
    private AudioCacheSaverReceiver      saverReceiver;
    private FileDownloaderReceiver       downloaderReceiver;
    private AudioCacheUpdaterReceiver    updaterReceiver;
    /**
     * URIs whose downloads this service still waits for. The set is created on first add and set
     * back to null when it empties, so every reader must allow null.
     */
    private Set<String>                  pendingDownloads;
    /**
     * Number of download requests holding the service in the foreground; download adds one per new
     * request and onDownloadFinished removes one, never going below zero.
     */
    private int                          activeDownloads;
    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast for each item status
     * change.
     */
    private AudioCacheManager.StatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager      notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts; the error text carries the
     * target path.
     */
    private AudioCacheMap.ItemListener cacheListener = new AudioCacheMap.ItemListener() {

        @Override
        public final void onDelete(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastError(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Map made at construction; onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache          = new AudioCacheMap(cacheListener);
    /**
     * Attached to every map that becomes current, so any status change marks the data as changed,
     * goes out as a STATUS_CHANGE broadcast carrying the status name and URI, and then reaches
     * statusListener.
     */
    private AudioCacheManager.StatusListener itemStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChange(String fromUri, CacheItem.Status status) {
            // Recording the change here makes hasChanged true, so onDownloadFinished and onDestroy
            // will save the map.
            updateLastChange();
            Intent intent = new Intent();
            intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.STATUS", status.name());
            intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChange(fromUri, status);
            }
        }
    };

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, wrapping this service so clients reach its AudioCacheManager
        // methods directly.
        return new LocalBinder<AudioCacheManager>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, with no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // The current map reports item status changes to itemStatusListener, which broadcasts them
        // and marks the data as changed.
        cache.statusListener = itemStatusListener;
        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register it twice; onDestroy unregisters each one and sets its field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save or load can be running at creation, so both names start empty and the first
            // save or load is not skipped.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, and removing the saver receiver clears savingFilename, so
        // saveIfChanged below always starts a saver when data changed, even if one was already
        // running.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map stays in the static table after the service is gone, so its listeners are
        // detached to stop it calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.itemListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.obnedex.nadira.abde.basiyte.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.obnedex.nadira.abde.basiyte.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file; if both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when an item changed after the start of the
            // last successful save.
            boolean checkIfChanged = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.ONLY_IF_CHANGED", false);
            if (!checkIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.obnedex.nadira.abde.basiyte.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // LOAD_CACHE switches without merging, so the map stored for the file, or a fresh
            // empty one, simply replaces the current map.
            if (filename != null && filename.length() > 0) {
                switchCurrent(filename, false);
            }
        } else if (action.equals("com.obnedex.nadira.abde.basiyte.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.obnedex.nadira.abde.basiyte.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.OVERWRITE", false);
            boolean startAfterDownload = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY", false);
            PendingIntent autoplayAction = intent.getParcelableExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY_INTENT");
            // AUTOPLAY and the optional AUTOPLAY_INTENT are passed through the downloader, and the
            // intent is sent once the file is stored.
            download(fromUri, overwrite, startAfterDownload, autoplayAction);
        } else if (action.equals("com.obnedex.nadira.abde.basiyte.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
            delete(fromUri);
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean startAfterDownload, PendingIntent autoplayAction) {
        boolean result = false;
        // A repeated request for a pending URI returns true without adding a hold or starting a
        // second download.
        if (isPendingDownload(uri)) {
            result = true;
        } else {
            // Content text is reset to empty because the shared builder may still show the file
            // name from an earlier progress update.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(NOTIFICATION_ID, notification);
            if (cache != null && uri != null && uri.length() > 0) {
                // A cached item whose file still exists is marked READY and reported as
                // ALREADY_IN_CACHE; if the file is gone, the code falls through to a fresh
                // download.
                if (!overwrite && cache.isCached(uri)) {
                    String path = cache.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setItemStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI", uri);
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                if (!result) {
                    // When offline the result stays false and no error broadcast is sent; the hold
                    // is released below.
                    if (NetworkCheck.isOnline()) {
                        // Queue the item and hand the download to FileDownloader.
                        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                        // The cache directory is created before a path is generated inside it;
                        // mkdirs also returns false when the directory already exists.
                        File dir = new File(cache.getCacheDir());
                        dir.mkdirs();
                        String path = cache.generatePath(uri);
                        cache.setPath(uri, path);
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI", uri);
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH", cache.getPath(uri));
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY", startAfterDownload);
                        // Tags the download with the current file name so FileDownloaderReceiver
                        // can tell whether the result goes into the current map or must be written
                        // to that file through AudioCacheUpdater.
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayAction != null) {
                            intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY_INTENT", autoplayAction);
                        }
                        // The overwrite argument only decides whether the in-cache check above is
                        // skipped; the downloader is always sent false.
                        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.OVERWRITE", false);
                        // Responses of type text/html are refused, so an HTML page served in place
                        // of audio is not stored as the audio file.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.obnedex.nadira.abde.basiyte.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // Marking the URI pending makes repeated calls return early and lets the
                        // later result, through FileDownloaderReceiver or
                        // AudioCacheUpdaterReceiver, release the hold taken above.
                        addPendingDownload(uri);
                        result = true;
                    }
                }
            }
            // Nothing was started (already in cache, no network or no URI), so this request
            // leaves the foreground again like a finished download.
            if (!isPendingDownload(uri)) {
                onDownloadFinished();
            }
        }
        return result;
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the URI is in the current map, even when nothing is deleted. An
     * existing file is deleted on a FileDeleteTask, and only on success does the item lose its
     * flag, return to READY and get a DELETED broadcast. A missing file resets the item at once
     * and sends no broadcast, and an empty path changes nothing.
     */
    public final  boolean delete(final String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map that holds the item, as the service may be destroyed first.
                        final AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    map.setItemFlag(fromUri, false);
                                    map.setItemStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    // On failure the item keeps its flag and status, and the error
                                    // names the path that could not be deleted.
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setItemFlag(fromUri, false);
                        cache.setItemStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Ignores an empty name or a missing map; startSaver also skips the call while a save for the
     * same name runs.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            startSaver(filename, cache);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name not already loading; if this is the deferred
     * load, it is no longer pending.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
            // loadingFilename is set before the loader starts, so the loader's later CANCELLED,
            // FILE_NOT_FOUND or ERROR result for this name is recognised.
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // Makes the cache stored under the given file name the current one, loading it if it is not in memory.
    final void switchCurrent(String filename, boolean merge) {
        // With no map stored under the name, an empty map becomes current at once and is stored
        // under that name, while the file loads in the background or after the running save.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = itemStatusListener;
            putCache(filename, cache);
            // A load asked for while a save runs waits in pendingFilename until the saver reports.
            if (savingFilename != null && savingFilename.length() > 0) {
                pendingFilename = filename;
            } else {
                startLoad(filename);
            }
        } else {
            map.itemListener = cacheListener;
            map.statusListener = itemStatusListener;
            // With merge true (the LOADED handler), the stored map absorbs the previous current
            // map before replacing it; LOAD_CACHE passes false, so the previous map is dropped.
            if (merge && cache != null && map != cache) {
                map.absorb(cache);
            }
            cache = map;
        }
        // Set in every branch, even when the load is deferred, so downloads started now are tagged
        // with the new file.
        currentFilename = filename;
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    // Aliases for AudioCacheMap methods
    @Override
    public final boolean isReady(String uri) {
        // These aliases act on the current map and return false, an empty path or nothing when
        // there is no map.
        if (cache != null) {
            return cache.isReady(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    @Override
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean active) {
        if (cache != null) {
            cache.setItemFlag(uri, active);
        }
    }

    @Override
    public final void updateProgress(String uri, int progress) {
        if (cache != null) {
            cache.updateProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        statusListener = listener;
    }


    /**
     * Built once and reused for every download notification, so each caller sets its own content
     * text and progress on the shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called on every item status change and after each applied load; hasChanged compares this
     * time with lastSaveTime.
     */
    protected void updateLastChange() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Uses the start time of the save, so changes made while it ran still count as unsaved.
     * Example: save starts at 1000, an item changes at 1500, SAVED arrives at 2000; lastSaveTime
     * becomes 1000, which is below 1500, so hasChanged stays true.
     */
    protected void updateLastSave() {
        lastSaveTime = savingTime;
    }

    /**
     * Saves the current map under currentFilename; startSaver does nothing for an empty name, a
     * null map or a save already running for that name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps one entry per URI, so adding a URI twice, as DOWNLOADING does, leaves a
     * single entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Resetting an empty set to null keeps "no pending downloads" as a single state that
     * isPendingDownload and addPendingDownload handle.
     */
    protected void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Removes one hold, clamped at zero. When none are left, changed data is saved and the
     * foreground notification is removed. Example: two downloads running; the first finishing
     * leaves 1 and the service stays in the foreground, and the second brings it to 0.
     */
    protected void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/', or the
     * whole string when neither occurs; null gives "". Example: "/a/b/c.mp3" gives "c.mp3", and
     * "d\x.ogg" gives "x.ogg".
     */
    static String getFileName(String path) {
        String result;
        if (path == null) {
            result = "";
        } else {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index < 0) {
                result = path;
            } else {
                result = path.substring(index + 1);
            }
        }
        return result;
    }

    // Merges a loaded cache into the current one and removes its file.
    protected boolean mergeAndDelete(String filename) {
        // Returns false for an empty name, the current file's own name, or a name with no stored
        // map. Otherwise the loaded map absorbs the current map and replaces it under the current
        // file's name, and the other file's entry and its file in app storage are removed.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCache(filename);
            if (map != null) {
                map.itemListener = cacheListener;
                map.statusListener = itemStatusListener;
                if (map != cache && cache != null) {
                    map.absorb(cache);
                }
                cache = map;
                // Stored under the current name so later saves write the merged data to the
                // current file.
                putCache(currentFilename, cache);
                // Resolves the name inside the app's private files directory, where the cache file
                // is looked for.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // Cache file no longer needed.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    });
                    // The callback ignores the outcome, so a failed delete is not reported.
                    task.execute(path);
                }
                // Records the file as gone in SharedPreferences, which isNotFound reads, and drops
                // its map from the static table.
                markNotFound(this, filename);
                putCache(filename, null);
                return true;
            }
        }
        return false;
    }

    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * A null map removes the entry for the name; an empty or null name changes nothing.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache == null) {
                caches.remove(filename);
            } else {
                caches.put(filename, cache);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was stored, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * The name must not be null, as its length is read before any other check; an empty name gives
     * false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = SHARED_PREFS_NOTFOUND_PREFIX + filename;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * apply writes the flag in the background, and later reads through the same SharedPreferences
     * see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = SHARED_PREFS_NOTFOUND_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores the map under the name so it can be found through getCache, marks the save as running
     * and records its start for updateLastSave. A save already running for the same name makes
     * this do nothing. The saver is started as a foreground service so it can run while the app is
     * in the background.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Sends AudioCacheUpdater the downloader's extras plus the target file name, the URI as KEY
     * and the stored path; any empty argument stops it. Autoplay settings travel in the copied
     * extras unless removed beforehand.
     */
    protected void startUpdater(String filename, String fromUri, String toPath, Intent original) {
        if (filename != null && !filename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent intent = new Intent("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (original != null) {
                        intent.putExtras(original.getExtras());
                    }
                    intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.KEY", fromUri);
                    intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Same action as broadcastError, but with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI", from);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI", from);
        intent.putExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles only results for the file in savingFilename. Each of SAVED, CANCELLED and ERROR ends
     * the save and starts any deferred load. Only SAVED moves lastSaveTime, so after a cancel or
     * error hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    updateLastSave();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load deferred by switchCurrent while this save ran starts now that the
                    // saver is done.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * LOADED is acted on for any non-empty name, whereas CANCELLED, FILE_NOT_FOUND and ERROR are
     * acted on only when they name the load in progress or carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean mergeAndDelete;
            // With MERGE_AND_DELETE the loaded cache is merged into the current one. Otherwise the
            // result is applied only if the file is still current, and a load for a file that has
            // since been replaced is ignored, apart from ending that load.
            if ("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The LOADED broadcast is sent only when a map for that name was found and
                        // merged.
                        if (mergeAndDelete(filename)) {
                            updateLastChange();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Merging keeps what the temporary map current during the load gathered,
                        // such as statuses of downloads started meanwhile.
                        switchCurrent(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marking a change makes the loaded and merged state count as unsaved, so
                        // the next saveIfChanged writes it back.
                        updateLastChange();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a merge-and-delete load, a missing file is only recorded as not found;
                    // no broadcast is sent.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
        }

    }


    /**
     * Reports from AudioCacheUpdater, which writes finished downloads into a cache file other than
     * the current one; the URI arrives as KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY", false);
                    // Autoplay for downloads stored into a non-current cache happens here, unless
                    // the current cache held the URI and played it already.
                    // CanceledException means the target is gone, so there is nothing to start.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still pending here releases a foreground hold; DOWNLOADED goes
                    // out in both branches.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancel and error from the updater only release the hold of a pending URI; no
                    // broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }

    }

    /**
     * Each downloader broadcast carries the file name the download was tagged with. A result
     * changes the current map when that file is current, or when the current map reports the URI
     * as ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent;
            String filename = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.AUDIO_CACHE_FILENAME");

            // A download started before a switch to another file has a tag that no longer matches,
            // so it counts as current only when the URI is ready in the new map.
            isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isReady(fromUri))) {
                    String toPath = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A download reported as running is marked pending even if another code path
                    // started it, so its end releases a hold.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.obnedex.nadira.abde.basiyte.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH");
                        // Flag set and status DOWNLOADED, both on the current map.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                            // Played here, so the extras handed to AudioCacheUpdater below must
                            // not play it again.
                            intent.removeExtra("com.obnedex.nadira.abde.basiyte.extra.AUTOPLAY");
                        }

                        // A download tagged with the current file always releases one hold; one
                        // tagged with another file releases a hold only if its URI is still
                        // pending here.
                        boolean wasPendingDownload = isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPendingDownload) {
                            onDownloadFinished();
                        }
                    }
                    // Results for another file are also written to that file through
                    // AudioCacheUpdater, whether or not the current map took them; the updater's
                    // SAVED reply then releases any hold still pending.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isReady(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.obnedex.nadira.abde.basiyte.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.obnedex.nadira.abde.basiyte.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.TO_PATH");
                    // The notification shows only the file name part of the target path.
                    String toFileName = (toPath != null) ? getFileName(toPath) : "";
                    // Byte counts are cast to int for a determinate progress bar; a missing
                    // TOTAL_BYTES extra gives a maximum of 0.
                    Notification notification = getNotificationBuilder().setContentText(toFileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posted under the foreground notification's ID, so it updates that
                    // notification in place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if ("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isReady(fromUri))) {
                    // The item is marked CANCELLED even when no hold is released.
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean wasPendingDownload = isCurrent || isPendingDownload(fromUri);
                    if (wasPendingDownload) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.obnedex.nadira.abde.basiyte.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isReady(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty downloader message is passed on with the URI; otherwise the
                    // generic error without file or message goes out.
                    String errorMessage = intent.getStringExtra("com.obnedex.nadira.abde.basiyte.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastGenericError();
                    }
                    // Same rule as for finished downloads: current-file downloads always release
                    // one hold, and others only when still pending.
                    boolean wasPendingDownload = isCurrent || isPendingDownload(fromUri);
                    if (wasPendingDownload) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }

    }

}
