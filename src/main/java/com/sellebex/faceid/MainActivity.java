package com.sellebex.faceid;

import android.graphics.Bitmap;

/**
 * The gesture detector's native entry points, in native-lib.
 */
public class MainActivity {
    public static native void caffeLoadModel(String caffemodel, String prototxt);

    /** The gesture class seen in the bitmap, or -1 while no model is loaded. */
    public static native int yeahDetect(Bitmap bitmap);
}
