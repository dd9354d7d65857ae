package stub.device;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system's running of the app's services (Robolectric only notes a start):
 * a service the app starts is created once and given each start in turn (onStartCommand), and
 * one the app stops is destroyed, as Android does; those still running are stopped when the app ends.
 */
public final class Services {
    private static Application app;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Services() {
    }

    /** Gives the services the starts and stops the app asked for since the last time. */
    public static void run() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            running.clear();
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("== Service started: " + start.getComponent().getShortClassName());
            controller(start).withIntent(start).startCommand(0, ++startId);
        }
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(stop.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** Stops the services still running, as the system does when the app ends (onDestroy). */
    public static void stopAll() {
        run();
        for (ServiceController<? extends Service> service : running.values()) {
            System.out.println("== Service stopped: " + service.get().getClass().getSimpleName());
            service.destroy();
        }
        running.clear();
    }

    /** The service of that class, created now if it does not run yet, after the starts asked for. */
    @SuppressWarnings("unchecked")
    public static <S extends Service> ServiceController<S> run(Class<S> type) {
        run();
        if (!running.containsKey(type.getName())) {
            controller(new Intent(app, type));
        }
        return (ServiceController<S>) running.get(type.getName());
    }

    private static ServiceController<? extends Service> controller(Intent intent) {
        return running.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
        });
    }
}
