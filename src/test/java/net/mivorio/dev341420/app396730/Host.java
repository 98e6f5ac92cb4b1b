/*
 * Keeps one instance per service class name, created when first asked for. The constructor
 * registers the binders of the playback and cache services, so screens binding with the START
 * intents reach these same instances. run alternates idling the main looper with handing the next
 * started intent to its service under a rising start id. It idles an IntentService's worker looper
 * right away, so that service's work ends before the next intent is handled.
 */
package net.mivorio.dev341420.app396730;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric leaves out: it creates the app's services, hands
 * their binders to bindService and delivers the intents started for them. The host's media player
 * gives every source one second of sound.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Rises by one for each delivered intent across all services, starting at 1.
     */
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindable(new Intent("net.mivorio.dev341420.app396730.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("net.mivorio.dev341420.app396730.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Binding with the intent a screen binds with gives the service's own binder. */
    private void bindable(Intent bind) {
        // Creates the service at once if it does not exist yet and registers that instance's
        // binder for the intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(bind.getComponent().getClassName()).onBind(bind));
    }

    Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                // Building the service through Robolectric runs onCreate before the instance is
                // stored.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Runs the main thread and hands every started intent to its service, until all is done. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each intent, so results posted back and any further starts are
        // picked up; the loop ends only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // IntentService keeps its worker looper in the private field mServiceLooper, read here
            // by reflection.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
