package com.mivorio.dev137436.app443479;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;

/**
 * Plays the system's part for a run under Robolectric: creates the bound audio service, launches
 * the radio screen, and hands every started service its intents.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    AudioService audioService;
    ActivityController<? extends Activity> activity;
    private int startId;
    /** Robolectric lists a bind among the started services; the system does not start them. */
    private final List<Intent> bindIntents = new ArrayList<>();

    AppHost() {
        audioService = service(AudioService.class);
        bind(new Intent("com.mivorio.dev137436.app443479.audio.action.START", null, app, AudioService.class), audioService);
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
    }

    /** Hands the service's binder to whoever binds with the intent. */
    private void bind(Intent intent, Service service) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);

        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }

        return (T) controller.get();
    }

    /** Opens the launcher's first entry, the radio screen, as a tap on its icon does. */
    Radio87210 launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Radio87210.class);
        activity = Robolectric.buildActivity(Radio87210.class, launch).setup();
        settle();
        return (Radio87210) activity.get();
    }

    /** Delivers started services' intents and broadcasts until nothing more is pending. */
    void settle() {
        idle();

        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                deliver(intent);
            }
        }
    }

    /** The text a view of the list's row shows, bound by the list's adapter. */
    static String rowText(Radio87210 radio, int row, int viewId) {
        View view = radio.recyclerView.getAdapter().getView(row, null, radio.recyclerView);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /** The broadcasts sent with the action, oldest first. */
    List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();

        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }

        return sent;
    }

    /** Idles the main looper until done says so, for at most five seconds of background work. */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts one service with the intents, one after the other, then lets an IntentService handle
     * them on its worker thread. A service that stops itself while starting is destroyed, as the
     * system does, and the next start creates a new one.
     */
    void deliver(Intent... intents) {
        try {
            Class<? extends Service> type = Class.forName(intents[0].getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            boolean destroyed = false;

            for (Intent intent : intents) {
                ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                service.onStartCommand(intent, 0, ++startId);

                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(type).destroy();
                    destroyed = true;
                    break;
                }
            }

            if (service instanceof IntentService) {
                await((IntentService) service, destroyed);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the IntentService's worker thread has handled what it was given. */
    static void await(IntentService service, boolean destroyed) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);

            if (destroyed) {
                looper.getThread().join(30000);
            } else {
                shadowOf(looper).idle();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
