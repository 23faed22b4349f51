/*
 * A base for Robolectric tests of AudioCacheService. Robolectric only records started services, so
 * runNextWorker takes each queued start from the shadow application and runs it, letting the tests
 * choose the order. broadcasts collects every matching local broadcast, and received filters them
 * by action prefix. waitFor polls while idling the main looper, because workers finish on their
 * own threads and LocalBroadcastManager delivers on the main looper.
 */
package com.obnedex.nadira.abde.basiyte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService as Android does, plays Android's part for the workers it starts, and
 * records the AudioCache broadcasts an app would receive.
 */
public abstract class AudioCacheTestBase {

    /**
     * The trailing dot lets PACKAGE + name form complete action and extra names.
     */
    static final String PACKAGE = "com.obnedex.nadira.abde.basiyte.";
    static final String EXTRA = PACKAGE + "extra.";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Filled only when the main looper is idled, which happens on the test thread.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Increases with each command, so every onStartCommand gets a new id, as Android gives.
     */
    private int startId = 1;

    @Before
    public void recordBroadcasts() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.ERROR"}) {
            // The filter leaves out the worker actions DOWNLOADING and PROGRESS, so runNextWorker
            // counts only final results.
            filter.addAction(PACKAGE + name);
        }
        // Every broadcast sent here adds CATEGORY_DEFAULT, and a filter matches only when it lists
        // all of an intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Unregisters the service's receivers, which would otherwise answer the next test's
     * broadcasts.
     */
    @After
    public void destroyService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    static Intent action(String name) {
        return new Intent("com.obnedex.nadira.abde.basiyte.AudioCache.action." + name);
    }

    /**
     * Sends a command to the service, creating it on the first one.
     */
    AudioCacheService command(Intent intent) {
        if (controller == null) {
            // The service is created once; later commands only call startCommand, as Android does
            // for a service that is already running.
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
            service = controller.get();
        }
        controller.withIntent(intent).startCommand(0, startId++);
        // Idling runs the broadcasts and posted work from onStartCommand before the test checks
        // any state.
        idle();
        return service;
    }

    /**
     * Runs the next service that was started, as Android would, and waits for its result (any
     * worker broadcast but DOWNLOADING and PROGRESS); returns its intent.
     */
    Intent runNextWorker(Class<? extends Service> expected) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails when some other service comes next, so each test states the order it expects.
        assertTrue("no " + expected.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(expected.getName()));
        // The count is taken beforehand, so an earlier result from the same worker class is not
        // taken for this one.
        int before = received(expected.getSimpleName() + ".broadcast.").size();
        // The IntentService hands the intent to its own thread, so the result arrives
        // asynchronously and is awaited below.
        Robolectric.buildService(expected, intent).create().startCommand(0, 1);
        waitFor(() -> received(expected.getSimpleName() + ".broadcast.").size() > before);
        return intent;
    }

    /**
     * The broadcasts whose action starts with the package and the given name.
     */
    List<Intent> received(String name) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith(PACKAGE + name)) {
                result.add(intent);
            }
        }
        return result;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) {
        // The limit is 10 seconds, polled every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each round idles again to deliver broadcasts that the worker thread queued in the
            // meantime.
            idle();
        }
        // The final check fails the test with a message instead of returning quietly when time
        // runs out.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
