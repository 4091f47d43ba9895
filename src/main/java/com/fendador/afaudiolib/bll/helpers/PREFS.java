/*
 * Static wrapper over the app's default SharedPreferences, fetched on every call through the
 * context held by AFAudioService.api(), so that service must be set up before any method here
 * runs. Writes of single values use apply and return before the data reaches disk, while reset
 * uses commit and waits. Integer lists are stored as string sets, so their order is lost and
 * duplicates are dropped.
 */
package com.fendador.afaudiolib.bll.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendador.afaudiolib.bll.app.AFAudioService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class PREFS {

    public static final String TAG = "PREFS";

    public static SharedPreferences getPrefs() {

        return PreferenceManager.getDefaultSharedPreferences(AFAudioService.api().getAppContext());
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key).apply();
    }

    public static void reset() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // commit writes synchronously and blocks the calling thread, unlike the apply calls
        // elsewhere in this class.
        editor.clear().commit();
    }

    public static boolean contains(String key) {
        return getPrefs().contains(key);
    }

    public static void putBatchStrings(HashMap<String, String> values) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Keys that are empty or only whitespace, such as "  ", are skipped; values are
            // trimmed before storing, and a null value throws on trim.
            if (!"".equals(entry.getKey().trim()))
                editor.putString(entry.getKey(), entry.getValue().trim());
        }
        editor.apply();
    }

    public static void putStringSet(String key, ArrayList<String> values) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Stored as a set, so ["a","b","a"] is saved as {a,b} and the list's order is not kept.
        editor.putStringSet(key, new HashSet<>(values));
        editor.apply();
    }

    public static ArrayList<String> getStringSet(String key, ArrayList<String> defaultValue) {
        if (defaultValue == null) {
            defaultValue = new ArrayList<>();
        }
        // The stored set is copied into a new list, so changing the result does not touch the
        // preference's set; the element order is arbitrary.
        return new ArrayList<>(getPrefs().getStringSet(key, new HashSet<>(defaultValue)));
    }

    public static ArrayList<Integer> getIntegerSet(String key, ArrayList<Integer> defaultValue) {
        // A key never stored gives the default.
        if (defaultValue != null && !getPrefs().contains(key)) return defaultValue;
        // This point is reached when the key exists, or when defaultValue is null; a missing key
        // with a null default yields an empty list.
        ArrayList<String> source = getStringSet(key, new ArrayList<>());
        ArrayList<Integer> ret = new ArrayList<>();
        if (source != null && source.size() > 0) {
            for (String s : source) {
                // A stored string that is not a decimal integer throws NumberFormatException out
                // of this method.
                Integer value = Integer.valueOf(s);

                if (!ret.contains(value)) {
                    ret.add(value);
                }
            }
        }
        return ret;
    }

    public static void putIntegerSet(String key, ArrayList<Integer> values) {
        ArrayList<String> sourceStrings = new ArrayList<>();
        for (Integer value : values) {
            if (!sourceStrings.contains(String.valueOf(value.intValue()))) {
                sourceStrings.add(String.valueOf(value.intValue()));
            }
        }
        // An empty list writes nothing, so a previously stored set such as {1,2} stays in place.
        if (sourceStrings.size() > 0) {
            putStringSet(key, sourceStrings);
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value).apply();
    }

    public static float getFloat(String key, float defaultValue) {
        return getPrefs().getFloat(key, defaultValue);
    }

    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, value).apply();
    }

    public static void putDouble(String key, double value) {
        // The value is narrowed to float, so precision beyond float is lost, and it must be read
        // back with getFloat.
        putFloat(key, (float) value);
    }
}
