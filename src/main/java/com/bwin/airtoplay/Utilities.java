/*
 * Builds absolute paths for new media files in the app's folder under external storage, creating
 * the folder if needed. Names are prefix + yyyyMMdd_HHmmss + _N + suffix, with N from 0 to 9999,
 * for example IMG_yyyyMMdd_HHmmss_42.png.
 */
package com.bwin.airtoplay;

import com.sellebex.faceid.MyEnvironment;
import com.telnotra.ConfigureParameter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * New file paths for photos and videos in the app's media folder.
 */
public class Utilities {
    /**
     * Shared by both kinds of path. Two files made in the same second clash only if both draw the
     * same number.
     */
    private static final Random random = new Random();

    public static String getRandomPhotoFilePath() {
        return getRandomFilePath("IMG_", ".png");
    }

    public static String getRandomVideoFilePath() {
        return getRandomFilePath("VID_", ".avi");
    }

    private static String getRandomFilePath(String prefix, String suffix) {
        File folder = new File(MyEnvironment.getExternalStorageDirectory(), ConfigureParameter.APP);
        folder.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(folder, prefix + time + "_" + random.nextInt(10000) + suffix).getAbsolutePath();
    }
}
