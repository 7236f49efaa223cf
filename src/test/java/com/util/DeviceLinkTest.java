/*
 * Checks the WiFiHandler that GXWiFiManager holds for each drone kind (anyka, xr872, bk) against a
 * StandInDrone. The tests cover where control data goes, how status packets and the drone's
 * buttons become photos and recording, SD card commands, screen rotation and the bad-frame
 * warning. Each drone is opened in try-with-resources, so it is closed when the test ends, and
 * Phone.launchOn brings the app up on it before any handler call.
 */
package com.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cxcar.Phone;
import com.cxcar.gxSelectUFOActivity;
import com.flt_w10.R;
import com.gx_Wifi.GXWiFiManager;
import com.standin.StandInDrone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    /**
     * Looked up on every use rather than stored, because each test launches a different drone kind
     * and one test casts the result to WiFiHandlerXR872.
     */
    private static WiFiHandler handler() {
        return GXWiFiManager.getInstance().getWiFiHandler();
    }

    @Test
    public void anykaControlDataGoesOnRxTxAndAsUdpCopyWithHeartbeat() throws Exception {
        try (StandInDrone drone = new StandInDrone("anyka")) {
            Phone.launchOn(drone);
            byte[] packet = {0x66, 0x10, 0x20, 0x30, (byte) 0x99};
            handler().sendControlData(packet);
            // A null packet must send nothing. The waits need exactly one control packet and one
            // UDP copy, both equal to the first packet.
            handler().sendControlData(null);
            assertTrue(Phone.waitUntil(() -> drone.controlPackets.size() == 1 && drone.udpCopies.size() == 1));
            assertArrayEquals(packet, drone.lastControlPacket());
            assertArrayEquals(packet, drone.udpCopies.get(0));
            assertTrue(Phone.waitUntil(() -> drone.heartbeats >= 2));
            // Still one after two heartbeats, so heartbeats are not counted as control packets.
            assertEquals(1, drone.controlPackets.size());
        }
    }

    @Test
    public void xr872ControlDataGoesOverUdpUntilTheConnectionIsClosed() throws Exception {
        try (StandInDrone drone = new StandInDrone("xr872")) {
            Phone.launchOn(drone);
            byte[] packet = {1, 2, 3};
            handler().sendControlData(packet);
            assertTrue(Phone.waitUntil(() -> drone.controlPackets.size() == 1));
            assertArrayEquals(packet, drone.lastControlPacket());
            handler().closeConnection();
            // waitUntil polls until the drone reports the command link closed.
            assertTrue("the command link is closed", Phone.waitUntil(() -> !drone.appConnected()));
        }
    }

    @Test
    public void dronesButtonsTakePhotosAndRecordThroughTheActivity() throws Exception {
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.launchOn(drone);
            // photoScans counts media scans, so one more after the photo button means a photo was
            // saved and scanned.
            long scans = Phone.photoScans();
            drone.press("photo");
            assertTrue(Phone.waitUntil(() -> Phone.photoScans() == scans + 1));
            drone.press("start_record");
            assertTrue(Phone.waitUntil(() -> gxSelectUFOActivity.rec_fg));
            drone.press("stop_record");
            assertTrue(Phone.waitUntil(() -> !gxSelectUFOActivity.rec_fg));
        }
    }

    @Test
    public void xr872StatusPacketsGiveBatteryPhotoEdgesAndRecordChanges() throws Exception {
        try (StandInDrone drone = new StandInDrone("xr872")) {
            Phone.launchOn(drone);
            WiFiHandlerXR872 xr872 = (WiFiHandlerXR872) handler();
            long scans = Phone.photoScans();
            // Two malformed packets: one bit flipped in byte 6 breaks the checksum, and zeroing
            // byte 7 breaks the tail. If either were accepted, its status 1 would add a photo edge
            // before sendStatus(0), and the count at the end would be scans + 2.
            byte[] badChecksum = StandInDrone.statusPacket(50, 1);
            badChecksum[6] ^= 0x40;
            byte[] badTail = StandInDrone.statusPacket(50, 1);
            badTail[7] = 0;
            drone.sendRxTx(badChecksum);
            drone.sendRxTx(badTail);
            drone.battery = 42;
            drone.sendStatus(0);
            assertTrue(Phone.waitUntil(() -> xr872.battery == 42));
            // Status 0, 1, 1 gives a single 0-to-1 edge, so the repeated 1 must not take a second
            // photo. The 1000 ms run gives a late photo time to show up.
            drone.sendStatus(1);
            drone.battery = 40;
            drone.sendStatus(1);
            assertTrue(Phone.waitUntil(() -> xr872.battery == 40));
            Phone.run(1000);
            assertEquals("one photo for the 0-to-1 edge only", scans + 1, Phone.photoScans());
            // Status 2 starts recording and status 0 stops it, as seen through the static rec_fg.
            drone.sendStatus(2);
            assertTrue(Phone.waitUntil(() -> gxSelectUFOActivity.rec_fg));
            drone.sendStatus(0);
            assertTrue(Phone.waitUntil(() -> !gxSelectUFOActivity.rec_fg));
        }
    }

    @Test
    public void anykaSdCardCommandsReachTheDrone() throws Exception {
        try (StandInDrone drone = new StandInDrone("anyka")) {
            Phone.launchOn(drone);
            handler().startSDRecord();
            assertTrue(Phone.waitUntil(() -> drone.sdRecording));
            handler().SDshot();
            handler().stopSDRecord();
            assertTrue(Phone.waitUntil(() -> !drone.sdRecording && drone.sdPhotos == 1));
            // Read right after the change with no wait, so getSDState must reflect the drone's
            // card state at call time: 2 with the card in, 0 after removal.
            assertEquals(2, handler().getSDState());
            drone.sdCardIn = false;
            assertEquals(0, handler().getSDState());
        }
    }

    @Test
    public void rotateScreenFlipsTheDronesRotationEachCall() throws Exception {
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.launchOn(drone);
            // Each call sends one command and flips rotated: true after the first, false after the
            // second.
            handler().rotateScreen();
            assertTrue(Phone.waitUntil(() -> drone.rotateCommands == 1));
            assertTrue(drone.rotated);
            handler().rotateScreen();
            assertTrue(Phone.waitUntil(() -> drone.rotateCommands == 2));
            assertFalse(drone.rotated);
        }
    }

    @Test
    public void bkWarnsAfterSevenBadFramesInARow() throws Exception {
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.launchOn(drone);
            // 300 ms of normal frames must raise no toast, so good frames never count toward the
            // warning.
            Phone.run(300);
            assertEquals(null, ShadowToast.getLatestToast());
            // Seven oversized frames in a row reach the count. The warning toast has a custom
            // view, whose TextView holds the compatibility message.
            drone.sendOversizedFrames(7);
            assertTrue(Phone.waitUntil(() -> ShadowToast.getLatestToast() != null));
            TextView text = (TextView) ShadowToast.getLatestToast().getView();
            assertNotNull(text);
            assertEquals(Phone.string(R.string.there_are_problems_with_system_compatibility_please_try_to_restart_the_drone),
                    text.getText().toString());
        }
    }
}
