/*
 * Context and mode are ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerFHW60Dev extends WiFiHandler {
    public WiFiHandlerFHW60Dev(Context context, int mode) {
        super(0);
    }
}
