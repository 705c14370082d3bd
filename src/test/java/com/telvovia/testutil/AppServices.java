package com.telvovia.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric plumbing for the app's services. Robolectric neither creates bound services nor runs
 * started ones: {@link #provideBound} creates a service so that bindService (e.g. Registrar's bind of
 * SwiftRegistrationService) connects to it, and {@link #runStarted} runs every started IntentService
 * of this app the way Android would (onCreate, onHandleIntent, onDestroy), here on the calling thread.
 */
public final class AppServices {

    private AppServices() {
    }

    /** Creates the service and hands its binder to the next bindService for its component. */
    public static <S extends Service> S provideBound(Class<S> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
        IBinder binder = controller.get().onBind(new Intent(app, serviceClass));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        return controller.get();
    }

    /**
     * Runs the IntentServices started so far (and any they start in turn); services of other
     * packages, and started services that are not IntentServices, are only taken off the queue.
     * Returns the intents that were run.
     */
    public static List<Intent> runStarted() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (run(intent)) {
                ran.add(intent);
            }
        }
        return ran;
    }

    /** Runs one started intent in its IntentService, if it names one of this app's. */
    @SuppressWarnings("unchecked")
    public static boolean run(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return false;
        }
        Class<?> cls;
        try {
            cls = Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (!IntentService.class.isAssignableFrom(cls)) {
            return false;
        }
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create();
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("running " + component.getClassName() + " failed", e.getCause() != null ? e.getCause() : e);
        } finally {
            controller.destroy();
        }
        return true;
    }

    /** Runs what is due on the main looper (Messenger replies, broadcasts, service connections). */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
