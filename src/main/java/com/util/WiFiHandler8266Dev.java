/*
 * ip, port and mode are ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandler8266Dev extends WiFiHandler {
    public WiFiHandler8266Dev(Context context, String ip, String port, int mode) {
        super(0);
    }
}
