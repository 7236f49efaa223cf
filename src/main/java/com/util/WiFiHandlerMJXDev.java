/*
 * Every constructor argument is ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerMJXDev extends WiFiHandler {
    public WiFiHandlerMJXDev(Context context, String ip, String port, String videoPort, int mode) {
        super(0);
    }
}
