/*
 * Holds, in one eagerly made instance, the device handler that gxSelectUFOActivity sets in
 * onCreate. It may be null, and volatile makes the latest value visible to any thread.
 */
package com.gx_Wifi;

import com.util.WiFiHandler;

/**
 * Keeps the handler of the device now in use.
 */
public class GXWiFiManager {
    private static final GXWiFiManager instance = new GXWiFiManager();
    private volatile WiFiHandler wiFiHandler;

    public static GXWiFiManager getInstance() {
        return instance;
    }

    public WiFiHandler getWiFiHandler() {
        return wiFiHandler;
    }

    public void setWiFiHandler(WiFiHandler handler) {
        wiFiHandler = handler;
    }
}
