/*
 * Stand-in for the analytics service's tracker, which is not served to this build (i is the name
 * the app was built against). It sends nothing: it keeps and logs every hit it is sent, with the
 * screen name and switch set on the tracker before it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class i {

    private final String name;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String screenName;
    private boolean c;

    public i(String name) {
        this.name = name;
    }

    /** The screen that later hits belong to. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** A tracker-wide switch that the app turns on before a screen view; sent with each hit. */
    public void c(boolean enabled) {
        this.c = enabled;
    }

    /** Sends one hit. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new LinkedHashMap<String, String>(hit);
        if (screenName != null) {
            sent.put("screen", screenName);
        }
        sent.put("c", String.valueOf(c));
        hits.add(sent);
        Log.i("Analytics", name + " " + sent);
    }

    /** Every hit sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
