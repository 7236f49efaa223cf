/*
 * The application object publishes itself through getInstance in onCreate and initialises
 * MyEnvironment before any activity starts. It also keeps the added activities and the current
 * CameraInfo.
 */
package com.tortador.mr100;

import android.app.Activity;
import android.app.Application;

import com.sellebex.faceid.MyEnvironment;
import com.tortador.mr100.model.CameraInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open camera activities and the camera's parameters.
 */
public class TachApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static TachApplication instance;
    private final List<Activity> activities = new ArrayList<>();
    /**
     * A non-null value marks the camera session as set up for TachControl.isConnect. It is
     * volatile because other threads set and read it.
     */
    private volatile CameraInfo cameraInfo;

    public static TachApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MyEnvironment.init(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
