package com.lannebex.vdc;

/**
 * Entry point for every event made by EventsFactory. A null event is one the filters dropped and
 * is ignored; any other goes to MonitorCore, which stores it and starts the upload.
 */
final class EventQueue {

    private static final class EventQueueHolder {
        private static final EventQueue INSTANCE = new EventQueue();
    }

    static EventQueue getInstance() {
        return EventQueueHolder.INSTANCE;
    }

    private EventQueue() {}

    synchronized void add(SendEvent event) {
        if (event == null) {
            return;
        }
        MonitorCore.addEventToQueue(event.getContext(), event.getConfiguration(), event);
    }
}
