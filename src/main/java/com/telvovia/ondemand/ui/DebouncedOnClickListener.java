package com.telvovia.ondemand.ui;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A click listener that ignores repeat clicks on the same view within a second, so one press
 * starts one action. One listener may serve several views; each view is timed on its own.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

    private static final long MINIMUM_INTERVAL_MILLIS = 1000;

    private final Map<View, Long> mLastClickMap = new WeakHashMap<>();

    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View clickedView) {
        Long previousClickTimestamp = mLastClickMap.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        mLastClickMap.put(clickedView, currentTimestamp);
        if (previousClickTimestamp == null || (currentTimestamp - previousClickTimestamp > MINIMUM_INTERVAL_MILLIS)) {
            onDebouncedClick(clickedView);
        }
    }
}
