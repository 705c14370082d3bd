/*
 * A value object holding one item id, fixed at construction, with a toString for logging.
 */
package com.telvovia.api.event;

public class CompendiumViewingAlarmEvent {

    private final int itemId;

    public CompendiumViewingAlarmEvent(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public String toString() {
        return "CompendiumViewingAlarmEvent{" +
                "itemId=" + itemId +
                '}';
    }
}
