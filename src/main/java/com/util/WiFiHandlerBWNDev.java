/*
 * The context is ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerBWNDev extends WiFiHandler {
    public WiFiHandlerBWNDev(Context context) {
        super(0);
    }
}
