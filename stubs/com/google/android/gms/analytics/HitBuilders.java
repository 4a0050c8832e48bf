/*
 * Stand-in for the analytics service's hit builders, which are not served to this build. Each
 * builder collects the fields of one hit; build() gives the finished hit.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        HitBuilder(String hitType) {
            // The real builder stores the hit type under the protocol key "&t", not "hitType", and
            // its other setters use protocol keys too (such as "&ec" for category), so these maps
            // differ from the real ones.
            fields.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String field, String value) {
            fields.put(field, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("description", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("fatal", String.valueOf(fatal));
        }
    }
}
