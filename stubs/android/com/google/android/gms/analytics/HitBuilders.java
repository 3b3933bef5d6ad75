// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builds hits as maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a Tracker sends.
 */
public class HitBuilders {

    /**
     * Builds a screen view hit.
     */
    public static class ScreenViewBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            hit.put("type", "screenview");
        }

        /**
         * Starts a new session with this hit.
         * @return this
         */
        public ScreenViewBuilder setNewSession() {
            hit.put("session", "start");
            return this;
        }

        /**
         * @return The hit.
         */
        public Map<String, String> build() {
            return hit;
        }
    }

    /**
     * Builds an event hit.
     */
    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        /**
         * @param category The event category.
         * @return this
         */
        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        /**
         * @param action The event action.
         * @return this
         */
        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        /**
         * @param label The event label.
         * @return this
         */
        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        /**
         * @return The hit.
         */
        public Map<String, String> build() {
            return hit;
        }
    }
}
