/*
 * Reads the user's settings from the app-private store named settings. The 720p preview flag falls
 * back to ConfigureParameter.IS_DEFAULT_720P until a value has been saved.
 */
package com.cxcar;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnotra.ConfigureParameter;

/**
 * The user's settings.
 */
public class MySharedPreferences {
    public static final String NAME = "settings";
    public static final String HD720_PREVIEW = "HD720Preview";
    private final SharedPreferences preferences;

    public MySharedPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getHD720Preview() {
        return preferences.getBoolean(HD720_PREVIEW, ConfigureParameter.IS_DEFAULT_720P);
    }
}
