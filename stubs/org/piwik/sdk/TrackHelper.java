/*
 * Stand-in for the analytics SDK's fluent helper, which no registry serves: builds an event packet
 * and hands it to the Tracker.
 */
package org.piwik.sdk;

import android.net.Uri;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {
        private final Uri.Builder packet = new Uri.Builder();

        EventBuilder(String category, String action) {
            packet.appendQueryParameter("e_c", category).appendQueryParameter("e_a", action);
        }

        public EventBuilder name(String name) {
            packet.appendQueryParameter("e_n", name);
            return this;
        }

        public EventBuilder value(Float value) {
            packet.appendQueryParameter("e_v", String.valueOf(value));
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(packet.build().getEncodedQuery());
        }
    }
}
