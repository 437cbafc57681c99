/*
 * Reads and writes typed values under string keys for the whole app through one shared instance.
 * Each call looks up the preferences file again through MainApplication's instance, so that
 * application object must exist before any call is made. Android keeps the opened file in memory,
 * so the repeated lookup is cheap. Writes go through apply(), which changes the in-memory values
 * at once and saves them to disk in the background, so a read right after a put already sees the
 * new value.
 */
package com.tornero.biz.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornero.biz.customer.activities.MainApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in one SharedPreferences file. A missing key reads as "", false, 0 or
 * an empty set unless a default is given.
 */
public class PreferenceUtil {
    /**
     * Name of the preferences file; changing it would leave every stored setting behind in the old
     * file.
     */
    private static final String FILE_NAME = "share_data";
    private static final PreferenceUtil instance = new PreferenceUtil();

    public static PreferenceUtil getInstance() {
        return instance;
    }

    private SharedPreferences sp() {
        return MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key stored under another type makes these getters throw ClassCastException rather than
     * return the default.
     */
    public String getShareData(String key) {
        return sp().getString(key, "");
    }

    public String getShareData(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putShareData(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public boolean getBooleanShareData(String key) {
        return sp().getBoolean(key, false);
    }

    public boolean getBooleanShareData(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public void putBooleanShareData(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public int getIntShareData(String key) {
        return sp().getInt(key, 0);
    }

    public int getIntShareData(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public void putIntShareData(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    /**
     * There is no overload with a default, so a key never written reads as 0; a check of elapsed
     * time against it then counts from the epoch.
     */
    public long getLongShareData(String key) {
        return sp().getLong(key, 0);
    }

    public void putlongShareData(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    /**
     * A copy: the set SharedPreferences returns must not be changed in place.
     */
    public Set<String> getStringSetShareData(String key) {
        return new HashSet<>(sp().getStringSet(key, new HashSet<String>()));
    }

    public void putStringSetShareData(String key, Set<String> value) {
        sp().edit().putStringSet(key, value).apply();
    }
}
