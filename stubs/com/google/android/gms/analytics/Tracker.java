/*
 * Stand-in for the analytics service's tracker, which is not served to this build. It sends
 * nothing: it keeps and logs every hit it is sent, with the screen name and advertising id switch
 * set on the tracker before it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String name;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String screenName;
    private boolean advertisingIdCollection;

    public Tracker(String name) {
        this.name = name;
    }

    /** The screen that later hits belong to. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sent with each hit. */
    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /** Sends one hit. */
    public void send(Map<String, String> hit) {
        // This only stores and logs the hit, while the real Tracker queues it to be sent to the
        // analytics service.
        Map<String, String> sent = new LinkedHashMap<String, String>(hit);
        if (screenName != null) {
            sent.put("screen", screenName);
        }
        sent.put("advertisingIdCollection", String.valueOf(advertisingIdCollection));
        hits.add(sent);
        Log.i("Analytics", name + " " + sent);
    }

    /** Every hit sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
