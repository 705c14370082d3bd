package com.telvovia.testutil;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Records every event posted on the default EventBus (register it with EventBus.getDefault()) and
 * waits for one, while it runs the main looper and the started IntentServices of the app.
 */
public final class EventLog {

    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public List<Object> all() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public <T> T await(Class<T> type) {
        return await(type, e -> true);
    }

    /** The first recorded event of the type that matches; fails after 30 seconds. */
    public <T> T await(Class<T> type, Predicate<T> matches) {
        Object[] found = new Object[1];
        until(() -> {
            for (Object e : all()) {
                if (type.isInstance(e) && matches.test(type.cast(e))) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        }, "a " + type.getSimpleName() + " event");
        return type.cast(found[0]);
    }

    /** Waits (running the main looper and started services) until the condition holds; 30 s at most. */
    public void until(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            AppServices.idleMain();
            AppServices.runStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("waited in vain for " + what + "; events: " + all());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Forgets the events recorded so far. */
    public void clear() {
        synchronized (events) {
            events.clear();
        }
    }
}
