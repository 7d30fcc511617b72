/*
 * Keeps one static SharedPreferences named "pnsdk", which init must set from PnApplication before
 * any put, get or remove. put picks the typed setter from the value's class and saves with apply,
 * which writes asynchronously.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

/**
 * The SDK's SharedPreferences. get returns the stored value, or the default when there is none;
 * with a String default any stored value comes back as text.
 */
public class PnSP {
    private static final String NAME = "pnsdk";
    private static SharedPreferences sp;

    public static void init() {
        sp = PnApplication.mPnApplication.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        // Each boxed type maps to its own setter; anything else, such as a Double, is stored as
        // its toString text.
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value stores a null string, which SharedPreferences treats as removing the
            // key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Object get(String key, Object defaultValue) {
        // getAll does not ask for a type, so a default of another type cannot throw
        // ClassCastException as the typed getters would.
        Object value = sp.getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof String) {
            // Stored Integer 5 read with default "" comes back as "5".
            return value.toString();
        }
        return value;
    }

    public static void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
