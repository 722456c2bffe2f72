/*
 * Drives the app's services by hand inside a Robolectric test. Each service class gets one
 * controller-built instance. Start intents that the app records are taken off the shadow
 * application one per step and passed to onStartCommand. A service is destroyed when it stops
 * itself, either with no id or with its latest start id. until and await loop step until a
 * condition holds. record registers a local-broadcast receiver whose list those waiters search.
 * The constructor clears static state left by an earlier test and opens the audio host, and close
 * stops the host and destroys every running service.
 */
package com.ObviLix.sansinternet;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import audiohost.AudioHost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services under Robolectric as Android does: a started intent reaches the one
 * running instance of its service (created on the first), bindService gets the binder of a
 * service made bindable, and a service that stops itself is destroyed. The audio host serves
 * src/test/resources/tracks while it is open.
 */
final class ServiceHost implements AutoCloseable {

    static final String TRACKS = "http://localhost:" + AudioHost.PORT + "/";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only services that are created and not yet destroyed; each entry is removed before its
     * destroy call.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id of each class's latest onStartCommand, which step compares with the service's
     * stopSelf id.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private final Map<Class<?>, Integer> starts = new HashMap<>();
    /**
     * Class names rather than classes, because start compares them with an intent's component
     * class name.
     */
    private final Set<String> bindable = new HashSet<>();
    private final AudioHost audioHost;
    /**
     * One counter for all services, so ids only grow across classes and the first start gets 1.
     */
    private int startId;

    ServiceHost() throws Exception {
        // a new process: nothing of an earlier test's is registered or current
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // The broadcast manager's singleton lives in a static field; clearing it keeps receivers
        // that an earlier test registered through record from seeing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioService.playlist = null;
        Audioplayer_1581108466_7c43c3db4f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1581110571_37f991d637_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1581111804_b01d8536ee_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584965027_f27006e0b5_PlaylistManager.setCurrentPlaylist(null);
        // Binds the fixed port, so a second host open at the same time fails; a missing tracks
        // folder makes getResource give null and toURI throw.
        audioHost = new AudioHost(new File(ServiceHost.class.getResource("/tracks").toURI()));
    }

    @Override
    public void close() {
        audioHost.close();
        // Iterates over a copy because each remove changes the key set.
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            running.remove(type).destroy();
        }
    }

    <T extends Service> T bindable(Class<T> type) {
        // Creates the service if needed and calls onBind once, so every later bindService for this
        // component gets that same binder. The recorded name makes start skip the start intent
        // Robolectric records for such a bind.
        T service = instance(type);
        bindable.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    <T extends Service> T instance(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            // create() runs only onCreate; onStartCommand comes later, from start.
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** How many start commands the service was given. */
    int starts(Class<?> type) {
        return starts.getOrDefault(type, 0);
    }

    void start(Intent intent) throws ClassNotFoundException {
        // An action-less intent to a bindable service is skipped even if it came from a real
        // startService.
        if (intent.getAction() == null && bindable.contains(intent.getComponent().getClassName())) {
            return; // Robolectric lists a bindService among the started services
        }
        // The intent must name a component; an unknown class throws ClassNotFoundException.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = instance(type);
        ShadowService shadow = shadowOf(service);
        // Recorded before the call so a stop made during this onStartCommand can be told from an
        // earlier one.
        int stopSelfId = shadow.getStopSelfId();
        // Clears the flag left by an earlier stop. For example, a service stopped with id 3 and
        // then started as 5 stays running unless it stops again.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        lastStartId.put(type, ++startId);
        starts.merge(type, 1, Integer::sum);
        service.onStartCommand(intent, 0, startId);
        // If the stop id changed during the call, the service is left running here, and step
        // destroys it only when that id is the latest start id.
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            running.remove(type).destroy(); // stopSelf() while starting
        }
    }

    /** Runs the main looper and the started services until done holds. */
    void until(String what, BooleanSupplier done) throws Exception {
        // A wall-clock limit of 20 s. done is tested before each step, so a condition that already
        // holds returns without stepping.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /** Runs what is due now and lets the services' threads go on a little. */
    void step() throws Exception {
        // Runs only the main-looper tasks that are already due; the looper clock is not advanced.
        shadowMainLooper().idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            start(next);
            // At most one start per step, so the looper runs between two starts.
            return;
        }
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(type).get());
            // As on Android, stopSelf with an older start id leaves the service running. The
            // default -1 never matches, because ids start at 1.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.getOrDefault(type, -1)) {
                running.remove(type).destroy();
            }
        }
        // Gives the services' background threads time to run between polls.
        Thread.sleep(2);
    }

    /** Keeps the local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        // Synchronized because the waiters search the list while broadcasts are added to it.
        final List<Intent> seen = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter with a category still matches intents that have no category, and it also
        // matches those that carry only DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** Waits for the first of the broadcasts seen with this action. */
    Intent await(List<Intent> seen, String action) throws Exception {
        until(action, () -> find(seen, action) != null);
        return find(seen, action);
    }

    static Intent find(List<Intent> seen, String action) {
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (seen) {
            for (Intent intent : seen) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * An audio response of SIZE bytes that stops after its first 2 MiB, the downloader's first
     * chunk, until released.
     */
    static final class HeldTrack implements AutoCloseable {

        /**
         * 5 MiB is 5242880 bytes, sent as the Content-Length.
         */
        static final int SIZE = 5 * 1024 * 1024;
        final CountDownLatch release = new CountDownLatch(1);
        final String url;
        private final HttpServer server;

        HeldTrack() throws IOException {
            // Port 0 takes a free port, so several of these servers can run alongside the audio
            // host.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/held.mp3", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 2097152 bytes go out at once. The handler then waits up to 20 s
                    // and writes the remaining 3145728 bytes even when the wait times out.
                    out.write(new byte[2 * 1024 * 1024]);
                    out.flush();
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[SIZE - 2 * 1024 * 1024]);
                } catch (IOException | InterruptedException e) {
                    // the download stopped reading
                }
            });
            server.start();
            url = "http://localhost:" + server.getAddress().getPort() + "/held.mp3";
        }

        @Override
        public void close() {
            // Released before stopping, so a handler waiting on the latch finishes instead of
            // blocking.
            release.countDown();
            server.stop(0);
        }
    }
}
