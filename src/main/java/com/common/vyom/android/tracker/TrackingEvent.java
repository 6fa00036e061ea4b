/*
 * Holds an event name and property map for TrackingHelper.trackData(TrackingEvent). The Builder
 * gathers properties and a name, and build hands its own map to the event. Properties added to the
 * builder after build therefore also show up in that event.
 */
package com.common.vyom.android.tracker;

import java.util.HashMap;
import java.util.Map;

public class TrackingEvent {
    private Map<String, Object> eventData;
    private String eventName;

    private TrackingEvent(String eventName, Map<String, Object> eventData) {
        this.eventData = eventData;
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public static class Builder {
        private Map<String, Object> eventData;
        private String eventName;

        public Builder() {
            eventData = new HashMap<>();
            // The name stays null unless setEventName is called, and build does not check it.
            eventName = null;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public void addProperty(String key, Object value) {
            eventData.put(key, value);
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public TrackingEvent build() {
            return new TrackingEvent(eventName, eventData);
        }
    }
}
