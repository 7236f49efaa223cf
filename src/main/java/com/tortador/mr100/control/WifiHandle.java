/*
 * One shared instance holds the application context, so it never keeps an activity alive. The
 * first caller's context decides it, and later arguments are ignored.
 */
package com.tortador.mr100.control;

import android.content.Context;

/**
 * The phone's Wi-Fi, for the camera session.
 */
public class WifiHandle {
    private static WifiHandle instance;
    private final Context context;

    private WifiHandle(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WifiHandle getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHandle(context);
        }
        return instance;
    }
}
