/*
 * Context and mode are ignored; every method keeps WiFiHandler's do-nothing default.
 */
package com.util;

import android.content.Context;

public class WiFiHandlerFHW90Dev extends WiFiHandler {
    public WiFiHandlerFHW90Dev(Context context, int mode) {
        super(0);
    }
}
