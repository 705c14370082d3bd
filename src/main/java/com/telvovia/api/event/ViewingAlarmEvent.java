package com.telvovia.api.event;

/**
 * Event with no data; its arrival alone is the signal, and toString prints an empty body.
 */
public class ViewingAlarmEvent {

    public ViewingAlarmEvent() {
    }

    @Override
    public String toString() {
        return "ViewingAlarmEvent{" +
                '}';
    }
}
