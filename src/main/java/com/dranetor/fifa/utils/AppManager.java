/*
 * Keeps one process-wide list of activities. Each screen is added through addActivity, and
 * killAllActivity finishes them in insertion order, then empties the list.
 */
package com.dranetor.fifa.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the opened screens so that logout can close them all.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void killAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
