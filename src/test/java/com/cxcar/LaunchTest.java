package com.cxcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.flt_w10.R;
import com.gx_Wifi.GXWiFiManager;
import com.standin.StandInDrone;
import com.util.WiFiHandlerBK;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOnTheDronesWifiConnectsAndPlaysItsVideo() throws Exception {
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.joinWifi("192.168.18.1", "BK-FPV-1234");
            // setup() takes the activity through create, start and resume.
            ActivityController<gxSelectUFOActivity> controller = Robolectric.buildActivity(gxSelectUFOActivity.class).setup();
            gxSelectUFOActivity activity = controller.get();
            assertTrue(GXWiFiManager.getInstance().getWiFiHandler() instanceof WiFiHandlerBK);
            ViewGroup screen = activity.findViewById(R.id.screen);
            // Index 2 ties the test to the order of the screen layout's children.
            assertTrue(screen.getChildAt(2) instanceof IjkVideoView);
            IjkVideoView player = (IjkVideoView) screen.getChildAt(2);
            // The view's width changes from 0 only when a frame is shown, so this waits for
            // decoded video; waitUntil gives up after 15 s.
            assertTrue(Phone.waitUntil(() -> player.getmVideoWidth() == 640));
            assertTrue(Phone.waitUntil(() -> activity.imgBackground.getVisibility() != View.VISIBLE));
            assertTrue(Phone.waitUntil(drone::appConnected));
            controller.destroy();
            assertTrue("leaving the screen closes the command link", Phone.waitUntil(() -> !drone.appConnected()));
        }
    }

    @Test
    public void launchOnAnUnknownWifiConnectsNothing() {
        Phone.joinWifi("10.1.1.1", "HomeNetwork");
        gxSelectUFOActivity activity = Robolectric.buildActivity(gxSelectUFOActivity.class).setup().get();
        // The recognition gives no handler for an address and SSID it does not know.
        assertNull(GXWiFiManager.getInstance().getWiFiHandler());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.screen)).getChildCount());
    }
}
