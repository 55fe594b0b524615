package com.talrotix.orabisamuliharda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: it answers bindService with the
 * real AudioCacheService's binder, creates each service that the app starts and hands it its
 * intent, and runs the queued work of the main looper and of each IntentService's worker.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cacheController;
    final AudioCacheService cache;
    /** Local broadcasts received for the actions given to listen. */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    private int startId;

    Host() {
        // The app's statics outlive a test in Robolectric's sandbox; a new process starts without them.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        // Otherwise the singleton would keep the previous test's context and receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589167272_b45c39b761_PlaylistManager.setCurrentPlaylist(null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        Intent bind = new Intent(app, AudioCacheService.class);
        // The activity's bindService gets the same instance the test drives, not a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), cache.onBind(bind));
    }

    /** Records the local broadcasts with these actions. */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A filter must list every category an intent carries, so this lets broadcasts with the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    /** The actions of the recorded broadcasts, in order, with the part before the last dot cut. */
    List<String> received() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** Launches the launcher activity and runs what it starts. */
    Audioplayer_1589167275_7e719c36aa launch() {
        Audioplayer_1589167275_7e719c36aa activity = Robolectric.buildActivity(Audioplayer_1589167275_7e719c36aa.class).setup().get();
        run();
        return activity;
    }

    /** Runs each service that was started, in order, until none is left. */
    void run() {
        idleMain();
        // The main looper runs after each start, since a service's broadcasts and callbacks may
        // start more services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idleMain())
            start(intent);
    }

    /**
     * Hands the intent to its service: the bound cache service, or a new instance that is
     * destroyed once its worker has handled the intent, as the system does with an IntentService
     * that stopped itself.
     */
    void start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        if (type == AudioCacheService.class) {
            // Robolectric lists the activity's bindService among the started services: a bind is no start.
            if (intent.getAction() != null)
                cacheController.withIntent(intent).startCommand(0, ++startId);
            return;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        finish(controller);
    }

    /** Waits until the IntentService's worker is idle, runs the main looper, then destroys it. */
    void finish(ServiceController<? extends Service> controller) {
        // IntentService's private worker looper; idling it runs onHandleIntent for the queued
        // intent.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Delivers what the worker posted to the main thread before the service is destroyed.
        idleMain();
        controller.destroy();
    }

    /** Runs the main looper's work, letting a little time pass. */
    void idleMain() {
        // Advancing the clock 5 ms also runs work posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    /** Runs work, as background threads finish theirs, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 2000 rounds of at least 5 ms gives roughly ten seconds before failing.
            if (i == 2000)
                throw new AssertionError("condition not met in time");
            // Real sleep lets real threads, such as the HTTP server and AsyncTask workers, make
            // progress.
            Thread.sleep(5);
            run();
        }
    }
}
