package com.tornero.biz.customer.activities;

import android.app.Activity;
import android.app.Application;

import com.tornero.biz.customer.http.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps every open screen (BaseActivity adds and removes itself) so that they can
 * be closed together, and sets the camera SDK going at start.
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    private final List<Activity> activitys = new ArrayList<>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppManager.getInstance(this).init();
    }

    public List<Activity> getActivitys() {
        return activitys;
    }

    /**
     * Finishes every open screen.
     */
    public void exit() {
        for (Activity activity : new ArrayList<>(activitys)) {
            activity.finish();
        }
        activitys.clear();
    }

    /**
     * Finishes the open screens of the given class (full name).
     */
    public void finishByName(String className) {
        for (Activity activity : new ArrayList<>(activitys)) {
            if (activity.getClass().getName().equals(className)) {
                activity.finish();
            }
        }
    }
}
