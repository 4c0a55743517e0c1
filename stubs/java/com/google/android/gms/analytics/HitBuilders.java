// Stand-in for Google Analytics (not served): builds a hit as a map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub keys hits as type, category, action and label; the Google Analytics library uses &t,
 * &ec, &ea and &el.
 */
public class HitBuilders {

    public static class AppViewBuilder {
        protected final Map<String, String> hit = new HashMap<String, String>();

        public AppViewBuilder() {
            hit.put("type", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends AppViewBuilder {
        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }
    }
}
