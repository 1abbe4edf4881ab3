package com.welvetra.svoice.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are alive, in the order they were created.
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    /**
     * Not synchronized, so add and remove must come from one thread. remove drops only the first
     * match, so an activity added twice leaves one entry.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
