/*
 * Stands in for Android's service lifecycle under Robolectric, with all state static and keyed by
 * service class name. startPending drains what the shadow application recorded: stops first, then
 * each start, delivered with an increasing start id. stopIfAsked destroys a service once it has
 * called stopSelf with no id or with its latest id. settle repeats that, waits on each
 * IntentService's worker looper and idles the main looper until nothing is pending. Tests call
 * reset first, because the maps and the shadow's queues outlive a test.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test host: plays Android's part for the app in Robolectric, which records the services that the app
 * starts, stops and binds but runs none of them. One instance per service class, as on a device; a
 * service is destroyed when stopSelf names its last start id, or when the app stops it.
 */
final class Host {

    /**
     * The controller drives the service's lifecycle; lastStartId is the id of its latest start,
     * which stopIfAsked compares against.
     */
    private static final class Running {
        ServiceController<? extends Service> controller;
        int lastStartId;
    }

    private static final Map<String, Running> services = new HashMap<>();
    /** Robolectric lists a bind's intent with the started ones too; it starts nothing. */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Counts up across all services and is never reset, so every start in a run gets a distinct
     * id.
     */
    private static int startId;

    private Host() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        services.clear();
        bindIntents.clear();
        // Its instance would outlive the test, with the receivers and main looper of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app()).clearStartedServices();
        // getNextStoppedService removes as it returns, so the empty loop drains the queue.
        while (shadowOf(app()).getNextStoppedService() != null) {
            // dropped
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> cls) {
        Running running = services.get(cls.getName());
        // Null when the service was never created or has been destroyed.
        return running == null ? null : (T) running.controller.get();
    }

    /**
     * Creates the service if it isn't running, and answers the app's bindService for it with the binder
     * that its onBind returns.
     */
    static <T extends Service> T bind(Class<T> cls) {
        Intent intent = new Intent(app(), cls);
        T service = cls.cast(running(intent).controller.get());
        bindIntents.add(new Intent.FilterComparison(intent));
        // Registers the binder with the shadow application, so the app's bindService for this
        // intent is answered with it.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /**
     * Hands each intent that the app started to its service, creating the service first; it doesn't wait
     * for an IntentService's worker.
     */
    static void startPending() {
        // The app's stops come first: a stop and then a start, as in a restart, leaves the service running.
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            // Removed before it is destroyed, so a start later in this same call creates a fresh
            // instance.
            Running running = services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.controller.destroy();
            }
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // FilterComparison compares action, data, type, component and categories but not
            // extras, so a start matching a bind intent on those is skipped as well.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Running running = running(intent);
            running.lastStartId = ++startId;
            running.controller.withIntent(intent).startCommand(0, running.lastStartId);
            // Checked right away for services that stop themselves inside onStartCommand.
            stopIfAsked(running);
        }
    }

    /**
     * Runs what the app set going until nothing is left: started services, their IntentService workers,
     * and the main looper that their broadcasts and replies go through.
     */
    static void settle() {
        // Bounded, so services that keep starting one another end in an AssertionError instead of
        // hanging the test.
        for (int round = 0; round < 200; round++) {
            startPending();
            // Iterates over a copy because stopIfAsked removes entries from services.
            for (Running running : services.values().toArray(new Running[0])) {
                awaitWorker(running.controller.get());
                stopIfAsked(running);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Done only when no start is pending and every worker queue is empty; a broadcast
            // handled on the main looper may have started more work.
            if (shadowOf(app()).peekNextStartedService() == null && allWorkersIdle()) {
                return;
            }
        }
        throw new AssertionError("the app's services did not settle");
    }

    private static boolean allWorkersIdle() {
        for (Running running : services.values()) {
            Looper looper = workerLooper(running.controller.get());
            if (looper != null && !looper.getQueue().isIdle()) {
                return false;
            }
        }
        return true;
    }

    private static Running running(Intent intent) {
        String name = intent.getComponent().getClassName();
        Running running = services.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, running);
        }
        return running;
    }

    private static Looper workerLooper(Service service) {
        return service instanceof IntentService
                ? (Looper) ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }

    private static void awaitWorker(Service service) {
        Looper looper = workerLooper(service);
        CountDownLatch done = new CountDownLatch(1);
        // A looper runs messages in order, so this marker runs only after every intent queued
        // before it; post returns false once the looper has quit, and then there is nothing to
        // wait for.
        if (looper != null && new Handler(looper).post(done::countDown)) {
            try {
                if (!done.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError(service.getClass().getSimpleName() + "'s worker is stuck");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * stopSelf() or stopSelf(id) with the last start id destroys the service; an older id doesn't.
     */
    private static void stopIfAsked(Running running) {
        ShadowService shadow = shadowOf(running.controller.get());
        if (shadow.isStoppedBySelf()) {
            int id = shadow.getStopSelfId();
            // Clears the shadow's flags so the same stopSelf call is not acted on again in a later
            // round.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            // An id of 0 means stopSelf() without an id. For example, after starts 5 and 6,
            // stopSelf(5) leaves the service running and stopSelf(6) destroys it.
            if (id == 0 || id == running.lastStartId) {
                services.values().remove(running);
                running.controller.destroy();
            }
        }
    }
}
