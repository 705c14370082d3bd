/*
 * Counts started activities through lifecycle callbacks registered on the Application. init
 * replaces any earlier instance, unregistering it first so only one counter receives callbacks,
 * and get throws until init has run.
 */
package com.lannebex.vdc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the application has a started activity, from the activity lifecycle callbacks.
 */
final class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    /**
     * Goes up on each start and down on each stop. Two started activities with one stopped leave
     * 1, which still counts as foreground.
     */
    private int started = 0;

    static synchronized Foreground init(Application application) {
        if (instance != null) {
            application.unregisterActivityLifecycleCallbacks(instance);
        }
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    static synchronized Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised");
        }
        return instance;
    }

    boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives for an activity
        // started before this instance was registered.
        if (started > 0) {
            started--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
