package com.selroria.lubanmobile.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The stack of live activities, in the order they registered. Activities register under a key
 * when created and unregister when destroyed; the last one registered is the current activity.
 */
public class AppActivityManager {
    private final LinkedHashMap<String, Activity> activities = new LinkedHashMap<>();

    public synchronized void register(String key, Activity activity) {
        activities.remove(key);
        activities.put(key, activity);
    }

    public synchronized void unregister(String key) {
        activities.remove(key);
    }

    public synchronized Activity getCurrentActivity() {
        Activity current = null;
        for (Activity activity : activities.values()) {
            current = activity;
        }
        return current;
    }

    public synchronized List<Activity> getActivities() {
        return new ArrayList<>(activities.values());
    }

    public synchronized int size() {
        return activities.size();
    }

    public synchronized Object[] toArray() {
        return activities.values().toArray();
    }

    public void finishCurrentActivity() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void finishAll() {
        for (Activity activity : getActivities()) {
            activity.finish();
        }
    }
}
