package com.tortador.mr100.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The JSON commands to the camera. CMD is a Config.SEQ_CMD ordinal.
 */
public class JsonUtil {
    public static String creatJson(int cmd, int seq) {
        return "{\"CMD\":" + cmd + ",\"SEQ\":" + seq + "}";
    }

    /** The command with the phone's date and time. */
    public static String creatTimeJson(int cmd) {
        Date now = new Date();
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
        return "{\"CMD\":" + cmd + ",\"SEQ\":-1,\"PARAM\":{\"DATE\":\"" + date + "\",\"TIME\":\"" + time + "\"}}";
    }
}
