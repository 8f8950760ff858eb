/*
 * Reads and writes ints and strings in one private SharedPreferences file named "microcomputer",
 * returning 0 or "" for keys that are absent.
 */
package com.fennovo.wen.zfan.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    /**
     * commit() writes synchronously before returning, and the lint suppression permits using it
     * instead of apply().
     */
    @SuppressLint("ApplySharedPref")
    public static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static String getStringValue(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static int getIntValue(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    @SuppressLint("ApplySharedPref")
    public static void setString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("microcomputer", Context.MODE_PRIVATE);
    }
}
