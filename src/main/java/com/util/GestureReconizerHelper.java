package com.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.sellebex.faceid.GestureReconizer;

/**
 * Loads the gesture model, then hands video frames to the recogniser and turns the gestures it
 * sees into photo() and video(). A gesture held over many frames fires once.
 */
public class GestureReconizerHelper {
    public static final int GESTURE_PHOTO = 1;
    public static final int GESTURE_VIDEO = 2;

    private final ReconizeResultCallback callback;
    private volatile boolean ready;
    private volatile int lastGesture;

    public GestureReconizerHelper(Activity activity, ReconizeResultCallback callback) {
        this.callback = callback;
        GestureReconizer.initAndCallback(activity, () -> ready = true);
    }

    public void process(Context context, Bitmap bitmap) {
        if (!ready) {
            return;
        }
        GestureReconizer.yeahDetect(bitmap, result -> {
            if (result != lastGesture) {
                if (result == GESTURE_PHOTO) {
                    callback.photo();
                } else if (result == GESTURE_VIDEO) {
                    callback.video();
                }
            }
            lastGesture = result;
        });
    }

    public interface ReconizeResultCallback {
        void photo();

        void video();
    }
}
