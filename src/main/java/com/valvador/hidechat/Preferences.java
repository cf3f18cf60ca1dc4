/*
 * Wraps one private SharedPreferences file, PREFERENCE_DEFAULT. Each writer edits one key and
 * commits with apply, which updates memory at once and writes to disk in the background.
 */
package com.valvador.hidechat;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private SharedPreferences preferences;

    public Preferences(Context context) {
        this.preferences = context.getSharedPreferences("PREFERENCE_DEFAULT", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A null Boolean is unboxed here and throws NullPointerException.
     */
    public void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as -1, which ThemeActivity treats as no saved theme.
     */
    public int getInt(String key) {
        return this.preferences.getInt(key, -1);
    }

    public String getString(String key) {
        return this.preferences.getString(key, null);
    }

    /**
     * Missing keys read as false here and as null in getString.
     */
    public Boolean getBoolean(String key) {
        return this.preferences.getBoolean(key, false);
    }
}
