/*
 * The main screen's onCreate reads the Wi-Fi gateway and SSID and asks WiFiDeviceRecognition for
 * the matching device handler. It publishes that handler through GXWiFiManager and, when there is
 * one, connects, opens the control channel and starts the video; onDestroy undoes the video and
 * then the connection. The photo button and the remote callbacks act on that same handler. rec_fg
 * and isOpenGesture are static flags that other code can read, and the remote callbacks move their
 * work onto the UI thread, so rec_fg changes only there.
 */
package com.cxcar;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.flt_w10.R;
import com.gx_Wifi.GXWiFiManager;
import com.telnotra.WiFiDeviceRecognition;
import com.util.WiFiHandler;

/**
 * The start: recognises the device from the Wi-Fi it is on, connects to it and shows its video.
 */
public class gxSelectUFOActivity extends Activity {
    public static Context context;
    public static ImageView imgBtnPhoto;
    /** True while the app records the device's video. */
    public static volatile boolean rec_fg;
    /** True while gesture control is on. */
    public static volatile boolean isOpenGesture;

    public Handler toastHandler;
    /** msg.obj is a Boolean: show (true) or hide (false) the background image. */
    public Handler setBackgroundVisiableHandler;
    protected ImageView imgBackground;
    private WiFiHandler wiFiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        toastHandler = new Handler(Looper.getMainLooper());
        imgBackground = findViewById(R.id.imgBackground);
        // Bound to the main looper, so any thread can send it a message to show or hide the
        // background image.
        setBackgroundVisiableHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                imgBackground.setVisibility((Boolean) msg.obj ? View.VISIBLE : View.INVISIBLE);
            }
        };
        imgBtnPhoto = findViewById(R.id.imgBtnPhoto);
        imgBtnPhoto.setOnClickListener(v -> {
            if (wiFiHandler != null) {
                wiFiHandler.takePhoto(this, null);
            }
        });
        ToggleButton btnGesture = findViewById(R.id.btnGesture);
        btnGesture.setOnCheckedChangeListener((button, checked) -> isOpenGesture = checked);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Without DHCP info the gateway is empty; otherwise the int address is turned into dotted
        // text.
        String gateway = dhcpInfo == null ? "" : Formatter.formatIpAddress(dhcpInfo.gateway);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Android may report the SSID wrapped in double quotes, which are stripped before
        // recognition. A null handler leaves the rest of onCreate and every button doing nothing.
        wiFiHandler = WiFiDeviceRecognition.getWiFiHandler(this, gateway, ssid == null ? null : ssid.replace("\"", ""));
        // Published even when null, so GXWiFiManager holds this screen's current handler.
        GXWiFiManager.getInstance().setWiFiHandler(wiFiHandler);
        if (wiFiHandler != null) {
            // Order is connection, control channel, then video; onDestroy stops the video before
            // it closes the connection.
            wiFiHandler.initConnection();
            wiFiHandler.initSendControlData(this);
            wiFiHandler.startVideo(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wiFiHandler != null) {
            wiFiHandler.stopVideo(this);
            wiFiHandler.closeConnection();
        }
    }

    public void remoteTakePhotoCallback() {
        runOnUiThread(() -> {
            if (wiFiHandler != null) {
                wiFiHandler.takePhoto(this, null);
            }
        });
    }

    /**
     * May be called from any thread. The rec_fg check and update both run on the UI thread, so a
     * second start while recording does nothing.
     */
    public void remoteStartRecordCallback() {
        runOnUiThread(() -> {
            if (wiFiHandler != null && !rec_fg) {
                wiFiHandler.startRecord(this);
                rec_fg = true;
            }
        });
    }

    public void remoteStopRecordCallback() {
        runOnUiThread(() -> {
            if (wiFiHandler != null && rec_fg) {
                wiFiHandler.stopRecord(this);
                rec_fg = false;
            }
        });
    }
}
