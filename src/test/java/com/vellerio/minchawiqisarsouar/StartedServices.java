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
    final Map<Class<?>, Service> running = new HashMap<>();
    /** The intents for services that are neither running nor IntentServices. */
    final List<Intent> others = new ArrayList<>();

    <T extends Service> T start(Class<T> type) {
        T service = Robolectric.setupService(type);
        running.put(type, service);
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void deliver() {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(type);
                if (service != null) {
                    service.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    IntentService created = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                    if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                        // A cancel acts in onStartCommand, at once, on whatever the worker is doing.
                        created.onStartCommand(intent, 0, 1);
                        continue;
                    }
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(created, intent);
                } else {
                    others.add(intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
