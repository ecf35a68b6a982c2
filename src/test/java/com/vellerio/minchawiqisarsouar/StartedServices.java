/*
 * startBound creates a service and registers its binder for an action, so an activity's
 * bindService gets that same instance. deliver drains the intents the app started and routes each
 * one to a running service, to a fresh IntentService whose onHandleIntent runs on the test thread,
 * or into others. Tests must call startBound before the activity binds, and deliver after every
 * step that may start services. deliver loops because handling one intent may start more.
 */
package com.vellerio.minchawiqisarsouar;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part: delivers the service intents the app started, until none is left. */
final class StartedServices {
    /**
     * One instance per class; starting the same type again replaces the entry.
     */
    final Map<Class<?>, Service> running = new HashMap<>();
    /** The intents for services that are neither running nor IntentServices. */
    final List<Intent> others = new ArrayList<>();

    <T extends Service> T start(Class<T> type) {
        // setupService creates the service and runs onCreate.
        T service = Robolectric.setupService(type);
        running.put(type, service);
        return service;
    }

    /** Starts the service and binds it to the activities that bind it with action. */
    <T extends Service> T startBound(Class<T> type, String action) {
        T service = start(type);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The binder from onBind(null) is what a bindService call with this action and class
        // receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new android.content.ComponentName(app, type), service.onBind(null));
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each round takes every intent started so far. As on a device, an IntentService's
     * onStartCommand sees a cancel at once, before its worker handles what was queued.
     */
    void deliver() {
        // Posted work that starts services must run first, or the first round would miss its
        // intents.
        idle();
        // Intents started while a round is handled go to the next round; the loop ends on the
        // first empty one.
        for (List<Intent> round = pending(); !round.isEmpty(); round = pending()) {
            for (Intent intent : round) {
                // A cancel for a service that is not running goes to a new instance's
                // onStartCommand only, before any intent of the round is handled.
                if (isCancel(intent) && !running.containsKey(type(intent))) {
                    Robolectric.buildIntentService(type(intent).asSubclass(IntentService.class), intent).create().get().onStartCommand(intent, 0, 1);
                }
            }
            for (Intent intent : round) {
                Class<?> type = type(intent);
                Service service = running.get(type);
                if (service != null) {
                    // Every intent for a running service gets flags 0 and start id 1.
                    service.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type) && !isCancel(intent)) {
                    IntentService created = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                    try {
                        // getDeclaredMethod does not search superclasses, so the IntentService
                        // must declare onHandleIntent itself; otherwise the test fails with an
                        // AssertionError.
                        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(created, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                } else if (!IntentService.class.isAssignableFrom(type)) {
                    // Never started; kept for tests to inspect. Cancels for IntentServices reach
                    // neither branch, since the first loop has already handled them.
                    others.add(intent);
                }
                // Idling after each intent lets the effects of one service reach the app before
                // the next intent.
                idle();
            }
        }
    }

    private static boolean isCancel(Intent intent) {
        return intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL");
    }

    private static List<Intent> pending() {
        List<Intent> round = new ArrayList<>();
        // Pops started intents in the order they were started, until the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            round.add(intent);
        }
        return round;
    }

    private static Class<?> type(Intent intent) {
        try {
            // Needs an explicit intent: with no component, getComponent() is null and this throws
            // a NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
