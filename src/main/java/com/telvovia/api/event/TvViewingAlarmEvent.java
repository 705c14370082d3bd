/*
 * A value object holding one id, fixed at construction, with a toString for logging.
 */
package com.telvovia.api.event;

public class TvViewingAlarmEvent {

    private final int id;

    public TvViewingAlarmEvent(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TvViewingAlarmEvent{" +
                "id=" + id +
                '}';
    }
}
