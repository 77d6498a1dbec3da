/*
 * Wraps the UserSharedPreferences file for boolean flags such as IS_SERIAL_KEY_ADDED. Each
 * getInstance builds a new wrapper over the application context's file.
 */
package com.evvotec.android.localStorage;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSharedPreferences {

    public static final String IS_SERIAL_KEY_ADDED = "is_serial_key_added";

    private final SharedPreferences preferences;

    private UserSharedPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("UserSharedPreferences", Context.MODE_PRIVATE);
    }

    public static UserSharedPreferences getInstance(Context context) {
        return new UserSharedPreferences(context);
    }

    public void putBoolean(String key, Boolean value) {
        // apply writes to disk in the background; a read right after already sees the new value
        // from memory.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
