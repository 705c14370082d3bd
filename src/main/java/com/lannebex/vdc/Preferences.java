/*
 * Wraps a private SharedPreferences file, named from the app package plus a fixed suffix, that
 * persists two flags: whether an event upload is running and whether a run finished with a crash.
 * Callers share one instance obtained from getInstance.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.SharedPreferences;

class Preferences {
    private SharedPreferences settings;

    public Preferences(Context context) {
        settings = context.getSharedPreferences(context.getPackageName() + ".myverspective.vdc", Context.MODE_PRIVATE);
    }

    static private volatile Preferences instance;
    /**
     * Double-checked locking on the volatile field builds the instance once. Only the first
     * caller's context is used, and later contexts are ignored.
     */
    static Preferences getInstance(Context context) {
        Preferences localInstance = instance;
        if (localInstance == null) {
            synchronized (Preferences.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new Preferences(context);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**** Sending in progress ****/
    boolean isSendingInProgress() {
        return settings.getBoolean("sending_in_progress", false);
    }

    void setSendingInProgress(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("sending_in_progress", value);
        // apply writes to disk in the background, but readers of this SharedPreferences see the
        // new value at once.
        editor.apply();
    }

    /*** Finished with crash ***/
    boolean isFinishedWithCrash() {
        return settings.getBoolean("finished_with_crash", false);
    }

    void setFinishedWithCrash(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("finished_with_crash", value);
        editor.apply();
    }
}
