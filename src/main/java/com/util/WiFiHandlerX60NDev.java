/*
 * Context and mode are ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerX60NDev extends WiFiHandler {
    public WiFiHandlerX60NDev(Context context, int mode) {
        super(0);
    }
}
