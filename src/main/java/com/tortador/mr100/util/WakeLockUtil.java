/*
 * Keeps one shared screen wake lock, made on the first acquire from the application context and
 * held at most once, so a single release frees it.
 */
package com.tortador.mr100.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while the camera's preview is in front.
 */
public class WakeLockUtil {
    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static synchronized void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "mr100:preview");
        }
        // Wake locks count acquires by default, so this isHeld check keeps a single hold and makes
        // one release enough.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
