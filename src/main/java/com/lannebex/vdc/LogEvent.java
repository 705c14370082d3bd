package com.lannebex.vdc;

/**
 * One log line of the agent: a name, the time it was made and its properties.
 */
final class LogEvent {
    private final String name;
    private final long time;
    private final String[] properties;

    LogEvent(String name, long time, String[] properties) {
        this.name = name;
        this.time = time;
        this.properties = properties;
    }

    String getName() {
        return name;
    }

    long getTime() {
        return time;
    }

    String[] getProperties() {
        return properties;
    }
}
