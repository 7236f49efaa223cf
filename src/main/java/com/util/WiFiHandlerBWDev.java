/*
 * The context is ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerBWDev extends WiFiHandler {
    public WiFiHandlerBWDev(Context context) {
        super(0);
    }
}
