/*
 * Context and mode are ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerX60Dev extends WiFiHandler {
    public WiFiHandlerX60Dev(Context context, int mode) {
        super(0);
    }
}
