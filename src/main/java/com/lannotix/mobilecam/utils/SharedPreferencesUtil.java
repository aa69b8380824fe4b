/*
 * Reads and writes single keys in a named private preferences file, with defaults for absent keys.
 */
package com.lannotix.mobilecam.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    /**
     * The stored value as it is stored, or defaultValue when the key is absent.
     */
    public static Object get(Context context, String fileName, String key, Object defaultValue) {
        // Reads the whole map and returns the value as stored, so callers must convert it; a key
        // stored by put as a number comes back as a String.
        Object value = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getAll().get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Booleans are stored as booleans, anything else as its text.
     */
    public static void put(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Numbers and other objects are stored as text, so put(…, 5) is read back as "5".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
