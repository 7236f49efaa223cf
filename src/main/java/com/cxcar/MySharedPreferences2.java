/*
 * Reads the camera's video resolution from the app-private store camera_settings, where it is
 * saved as a VideoResolutionRatio constant name, through one lazily made shared instance.
 */
package com.cxcar;

import android.content.Context;

import com.tortador.mr100.TachApplication;
import com.util.VideoResolutionRatio;

/**
 * The camera settings, kept in the application's preferences.
 */
public class MySharedPreferences2 {
    public static final String NAME = "camera_settings";
    public static final String VIDEO_RESOLUTION_RATIO = "VideoResolutionRatio";
    private static MySharedPreferences2 instance;

    public static synchronized MySharedPreferences2 getInstance() {
        if (instance == null) {
            instance = new MySharedPreferences2();
        }
        return instance;
    }

    public VideoResolutionRatio getVideoResolutionRatio() {
        // Read fresh on each call from TachApplication's context, so the application's onCreate
        // must have run. HD720P when nothing is saved.
        String saved = TachApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getString(VIDEO_RESOLUTION_RATIO, VideoResolutionRatio.HD720P.name());
        // A saved text that names no constant makes valueOf throw IllegalArgumentException.
        return VideoResolutionRatio.valueOf(saved);
    }
}
