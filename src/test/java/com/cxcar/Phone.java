package com.cxcar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.standin.StandInDrone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: the phone's Wi-Fi and the passing of time. */
public final class Phone {
    private Phone() {
    }

    /** Puts the phone's Wi-Fi on a network whose gateway is gatewayIp. */
    public static void joinWifi(String gatewayIp, String ssid) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = new DhcpInfo();
        String[] octets = gatewayIp.split("\\.");
        for (int i = 3; i >= 0; i--) {
            dhcpInfo.gateway = (dhcpInfo.gateway << 8) | Integer.parseInt(octets[i]);
        }
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /** Puts the phone on the stand-in drone's Wi-Fi and launches the app. */
    public static gxSelectUFOActivity launchOn(StandInDrone drone) {
        switch (drone.kind) {
            case "anyka":
                joinWifi("192.168.0.1", "Anyka-WiFi-01");
                break;
            case "bk":
                joinWifi("192.168.18.1", "BK-FPV-1234");
                break;
            default:
                joinWifi("192.168.28.1", "XR872-UFO");
        }
        gxSelectUFOActivity activity = Robolectric.buildActivity(gxSelectUFOActivity.class).setup().get();
        if (!waitUntil(drone::appConnected)) {
            throw new AssertionError("the app did not connect to the " + drone.kind + " stand-in");
        }
        return activity;
    }

    /** Photos scanned into the gallery; a recording's MP4 scan may come late, from a test before. */
    public static long photoScans() {
        return ShadowMediaScannerConnection.getSavedPaths().stream().filter(path -> path.endsWith(".jpg")).count();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper, its clock and the real clock on until condition holds, for at most 15 s. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    /** Lets ms pass on the main looper's clock and the real one. */
    public static void run(long ms) {
        for (long passed = 0; passed < ms; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
