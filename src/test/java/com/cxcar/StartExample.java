package com.cxcar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gx_Wifi.GXWiFiManager;
import com.standin.StandInCamera;
import com.standin.StandInDrone;
import com.tortador.mr100.TachApplication;
import com.tortador.mr100.app.H264Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app as the phone would, on the Wi-Fi of a stand-in device picked by the "device"
 * property (anyka, bk, xr872 or mr100), lets it run a few seconds and tells what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "anyka");
        // the host's codecs: a pass-through H.264 encoder and decoder; only the camera decodes
        AtomicInteger decoded = new AtomicInteger();
        // The first two arguments are the input and output buffer sizes. The processor copies as
        // many input bytes as fit in the output, so 100000 bytes into a 65536-byte output copies
        // 65536 bytes and drops the rest.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 65536, (in, out) -> {
            decoded.incrementAndGet();
            in.limit(Math.min(in.remaining(), out.remaining()) + in.position());
            out.put(in);
        });
        ShadowMediaCodec.addEncoder("video/avc", codec);
        // One config serves as both encoder and decoder, so the counter counts buffers from
        // either.
        ShadowMediaCodec.addDecoder("video/avc", codec);
        Closeable standIn = device.equals("mr100") ? new StandInCamera() : new StandInDrone(device);
        try (Closeable running = standIn) {
            Activity activity;
            if (standIn instanceof StandInCamera) {
                Phone.joinWifi("192.168.1.1", "MR100_CAM");
                ActivityController<H264Activity> controller = Robolectric.buildActivity(H264Activity.class).setup();
                // Gives the activity window focus, which setup() does not deliver.
                controller.windowFocusChanged(true);
                activity = controller.get();
            } else {
                // Names other than anyka and bk join the default network in launchOn, and an
                // AssertionError is thrown if the app does not connect within 15 s.
                activity = Phone.launchOn((StandInDrone) standIn);
            }
            // Lets 4000 ms pass on both the main looper's clock and the real clock.
            Phone.run(4000);
            System.out.println("device: " + device + ", handler: " + GXWiFiManager.getInstance().getWiFiHandler().getClass().getSimpleName());
            System.out.println("background image shown: "
                    + (activity.findViewById(com.flt_w10.R.id.imgBackground).getVisibility() == View.VISIBLE));
            if (standIn instanceof StandInCamera) {
                System.out.println("camera commands sent: " + ((StandInCamera) standIn).commands);
                System.out.println("camera info: " + TachApplication.getInstance().getCameraInfo());
                System.out.println("stream frames given to the decoder: " + decoded.get());
            } else {
                StandInDrone drone = (StandInDrone) standIn;
                System.out.println("video quality asked for: " + drone.qualityRequested + ", frames sent: " + drone.framesSent
                        + ", heartbeats received: " + drone.heartbeats);
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap has the decor view's current size, and the view draws itself into it.
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            // The path is relative to the working directory, with one file per device name, so
            // runs for different devices do not overwrite each other.
            File png = new File("target", "start-" + device + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window saved to " + png.getAbsolutePath());
        } finally {
            ShadowMediaCodec.clearCodecs();
        }
    }
}
