package com.torreza.ledflashlight.brightestflashlight.analytics;

import android.app.Application;

import com.google.android.gms.analytics.i;

import java.util.EnumMap;
import java.util.Map;

/**
 * The application: holds one analytics tracker for each tracker type.
 */
public class Analytics extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final Map<TrackerType, i> trackers = new EnumMap<TrackerType, i>(TrackerType.class);

    public synchronized i getTracker(TrackerType trackerType) {
        i tracker = trackers.get(trackerType);
        if (tracker == null) {
            tracker = new i(trackerType.name());
            trackers.put(trackerType, tracker);
        }
        return tracker;
    }
}
