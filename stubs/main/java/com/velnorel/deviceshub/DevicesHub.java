/*
 * Stand-in for the maker's device library (com.velnorel.deviceshub), which can't be had: a small
 * working replacement with the members this app calls. Its wire formats are this project's own and
 * are described at the top of the stand-in drone, stubs/test/java/com/standin/StandInDrone.java.
 */
package com.velnorel.deviceshub;

import com.velnorel.bkdevices.BKVideoCommunicator;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;

/**
 * Opens a device by its url ("anyka://rxtxmode=tcp", "bk://", "xr872://"). Each scheme's device has
 * its own address; the device.host system property replaces it when set. The phone is on one
 * device's Wi-Fi at a time: opening a device closes the one opened before.
 */
public class DevicesHub {
    public static final int CMD_PORT = 8001;
    public static final int RXTX_PORT = 8002;
    public static final int VIDEO_PORT = 8003;

    private static Devices current;

    public static synchronized Devices open(String url) {
        String scheme = url.substring(0, url.indexOf("://"));
        String address;
        switch (scheme) {
            case "anyka":
                address = "192.168.0.1";
                break;
            case "bk":
                address = "192.168.18.1";
                break;
            case "xr872":
                address = "192.168.28.1";
                break;
            default:
                throw new IllegalArgumentException("unknown device: " + url);
        }
        String host = System.getProperty("device.host", address);
        VideoCommunicator video = scheme.equals("bk")
                ? new BKVideoCommunicator(host, VIDEO_PORT) : new VideoCommunicator(host, VIDEO_PORT);
        if (current != null) {
            current.close();
        }
        current = new Devices(new CMDCommunicator(host, CMD_PORT),
                new RxTxCommunicator(host, RXTX_PORT, url.contains("rxtxmode=tcp")), video);
        return current;
    }
}
