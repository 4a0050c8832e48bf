/*
 * Application class that lazily keeps one analytics Tracker per TrackerType, so every caller
 * asking for the same type shares it.
 */
package com.torreza.ledflashlight.brightestflashlight.analytics;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The application: holds one analytics tracker for each tracker type.
 */
public class Analytics extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final Map<TrackerType, Tracker> trackers = new EnumMap<TrackerType, Tracker>(TrackerType.class);

    /**
     * Synchronized so two first requests cannot both create a tracker; the tracker is made with
     * the type's name and then kept.
     */
    public synchronized Tracker getTracker(TrackerType trackerType) {
        Tracker tracker = trackers.get(trackerType);
        if (tracker == null) {
            tracker = new Tracker(trackerType.name());
            trackers.put(trackerType, tracker);
        }
        return tracker;
    }
}
