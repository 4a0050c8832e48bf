/*
 * Stand-in for the analytics service's hit builders, which are not served to this build (f is the
 * name the app was built against). Each builder collects the fields of one hit: a is a screen
 * view, b an event, c an exception; a() gives the finished hit.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class f {

    static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String field, String value) {
            fields.put(field, value);
            return (T) this;
        }

        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    public static class a extends HitBuilder<a> {

        public a() {
            super("screenview");
        }
    }

    public static class b extends HitBuilder<b> {

        public b() {
            super("event");
        }

        /** The category. */
        public b a(String category) {
            return set("category", category);
        }

        /** The action. */
        public b b(String action) {
            return set("action", action);
        }

        /** The label. */
        public b c(String label) {
            return set("label", label);
        }

        /** A custom dimension, by its index. */
        public b a(int index, String dimension) {
            return set("dimension" + index, dimension);
        }
    }

    public static class c extends HitBuilder<c> {

        public c() {
            super("exception");
        }

        /** The description. */
        public c a(String description) {
            return set("description", description);
        }

        public c a(boolean fatal) {
            return set("fatal", String.valueOf(fatal));
        }
    }
}
