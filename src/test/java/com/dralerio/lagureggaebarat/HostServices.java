package com.dralerio.lagureggaebarat;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

// Plays the host's part for started services: one instance per service class; every started
// intent reaches onStartCommand (all pending ones before any IntentService work runs, as the
// main thread sees them first), then the IntentService work and the main looper run, until
// nothing is pending. AsyncTasks run at once.
public class HostServices {

    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    public HostServices() {
        // Each AsyncTask runs on the calling thread as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService)
                shadowOf(workLooper(service)).pause();
            services.put(type, service);
        }
        return type.cast(service);
    }

    private static Looper workLooper(Service service) {
        // IntentService keeps its worker looper in this private field, which is read by
        // reflection.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    public void run() throws ClassNotFoundException {
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Repeats, because the work may start further services.
        do {
            // Delivers every pending start, each with the next start id.
            for (Intent intent; (intent = application.getNextStartedService()) != null; )
                get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            for (Service service : services.values()) {
                if (service instanceof IntentService)
                    shadowOf(workLooper(service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (application.peekNextStartedService() != null);
    }

    //the host stops the services (the broadcast manager outlives a test)
    public void destroy() {
        // Calls onDestroy only. The services stay in the map, so get still returns these
        // instances.
        for (Service service : services.values())
            service.onDestroy();
    }
}
