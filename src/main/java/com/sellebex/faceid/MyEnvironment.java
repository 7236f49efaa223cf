/*
 * Stores a Context from init and picks the storage root: the app's own DCIM folder on Android 10+
 * under scoped storage, otherwise shared external storage; there, init must run first.
 */
package com.sellebex.faceid;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class MyEnvironment {
    private static Context context;

    public static void init(Context c) {
        context = c;
    }

    public static File getExternalStorageDirectory() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            return context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }
        return Environment.getExternalStorageDirectory();
    }
}
