/*
 * Drives H264Activity under Robolectric against one StandInCamera shared by every test. The tests
 * check that the session fetches parameters, sets the date and resolution, and then previews. They
 * also check how upData notices are handled and how the session recovers after a lost link. Before
 * each test a shadow H.264 decoder is registered. It records the Surface it is configured with and
 * the NAL unit type of each input buffer. Comparing these two lists before and after an event is
 * how the tests see that the preview started, stopped or restarted.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.cxcar.MySharedPreferences2;
import com.cxcar.Phone;
import com.flt_w10.R;
import com.gx_Wifi.GXWiFiManager;
import com.standin.StandInCamera;
import com.tortador.mr100.TachApplication;
import com.tortador.mr100.contants.Config;
import com.util.VideoResolutionRatio;
import com.util.WiFiHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class H264ActivityTest {
    /** One camera for all tests, so the app's one link to it stays up between them. */
    private static StandInCamera camera;
    /**
     * Gets one entry each time the decoder is configured, so its size counts how many times a
     * preview set up a decoder. Synchronized because the tests poll it while the session adds to
     * it.
     */
    private final List<Surface> decoderSurfaces = Collections.synchronizedList(new ArrayList<>());
    /** The NAL unit type of each frame the decoder was given. */
    private final List<Integer> decodedNals = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs once before all tests, and the camera is closed only in stopCamera. Later tests
     * therefore see the camera's earlier commands and streamLinks, which is why they take counts
     * before acting and compare deltas.
     */
    @BeforeClass
    public static void startCamera() throws Exception {
        camera = new StandInCamera();
    }

    @AfterClass
    public static void stopCamera() throws Exception {
        camera.close();
    }

    @Before
    public void registerDecoder() {
        // Must be registered again before every test, because clearCodecs removes it after each
        // one. Without it there is no "video/avc" decoder for the activity to create.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The byte at offset 4 follows a 4-byte start code, and its low five bits
                        // are the H.264 nal_unit_type; for example 0x67 & 0x1f = 7 (SPS). This
                        // reads correctly only if each buffer begins with a 4-byte start code.
                        decodedNals.add(in.get(in.position() + 4) & 0x1f);
                        // Passes the input through unchanged, so every queued buffer yields an
                        // output buffer of the same bytes.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        decoderSurfaces.add(surface);
                    }
                }));
    }

    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    /** Launches the camera activity on the camera's Wi-Fi and waits for its preview. */
    private H264Activity startSession() {
        // The SSID given here later shows up in the camera info as wifiName=MR100_CAM.
        Phone.joinWifi("192.168.1.1", "MR100_CAM");
        ActivityController<H264Activity> controller = Robolectric.buildActivity(H264Activity.class).setup();
        // The session reacts to window focus:
        // aLinkLossNoticeStopsThePreviewAndOneInitThreadStartsItAgain toggles it to stop and
        // restart the preview.
        controller.windowFocusChanged(true);
        H264Activity activity = controller.get();
        // The background going INVISIBLE is the sign that the preview is on. waitUntil returns
        // false if that never happens, which fails the assertTrue.
        assertTrue(Phone.waitUntil(() -> activity.findViewById(R.id.imgBackground).getVisibility() == View.INVISIBLE));
        return activity;
    }

    @Test
    public void theSessionGetsParametersSetsTimeAndResolutionThenPreviews() throws Exception {
        // Saved before the session starts, so the handler's private resolutionRatio, read by
        // reflection at the end, should be HD1080P.
        RuntimeEnvironment.getApplication().getSharedPreferences(MySharedPreferences2.NAME, Context.MODE_PRIVATE)
                .edit().putString(MySharedPreferences2.VIDEO_RESOLUTION_RATIO, "HD1080P").commit();
        H264Activity activity = startSession();
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView1);
        assertEquals(View.VISIBLE, surfaceView.getVisibility());
        assertEquals(1, decoderSurfaces.size());
        // The decoder must render straight to the SurfaceView's own surface.
        assertSame(surfaceView.getHolder().getSurface(), decoderSurfaces.get(0));
        assertTrue("the camera's stream reaches the decoder", Phone.waitUntil(() -> decodedNals.containsAll(List.of(7, 8, 5, 1))));
        // Order matters as well as presence: SPS (7) and PPS (8) must reach the decoder before the
        // first IDR slice (5).
        assertEquals(List.of(7, 8, 5), decodedNals.subList(0, 3));

        String info = TachApplication.getInstance().getCameraInfo().toString();
        assertTrue(info, info.contains("brightness=3") && info.contains("contrast=4") && info.contains("version=MR100-1.0")
                && info.contains("sdcardTotalSpace=1024") && info.contains("wifiName=MR100_CAM"));
        JSONObject time;
        synchronized (camera.commands) {
            // The reduce keeps the last matching command. Because the camera is shared, earlier
            // tests' date-set commands are also in the list. The list is locked while streaming
            // because the camera adds to it.
            time = camera.commands.stream().filter(c -> c.optInt("CMD") == Config.SEQ_CMD.CMD_REQ_DATE_TIME_SET.ordinal())
                    .reduce((first, second) -> second).get();
        }
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), time.getJSONObject("PARAM").getString("DATE"));

        // resolutionRatio is private, so reflection reads it from the handler that GXWiFiManager
        // holds.
        Field ratio = WiFiHandler.class.getDeclaredField("resolutionRatio");
        ratio.setAccessible(true);
        assertEquals(VideoResolutionRatio.HD1080P, ratio.get(GXWiFiManager.getInstance().getWiFiHandler()));
    }

    @Test
    public void upDataIgnoresUnknownCommandsAndTextAndReportsFailures() throws Exception {
        H264Activity activity = startSession();
        // These three inputs must raise no toast: an unknown CMD number, text that is not JSON,
        // and the plain notice "sdcard_update". The 50 ms run lets the main looper deliver
        // anything they posted.
        activity.upData("{\"CMD\":42,\"RESULT\":0}");
        activity.upData("not json");
        activity.upData("sdcard_update");
        Phone.run(50);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // A non-zero RESULT on preview-off gives a toast with the result appended ("fail5"), and
        // the surface stays visible.
        activity.upData("{\"CMD\":" + Config.SEQ_CMD.CMD_REQ_VID_ENC_PREVIEW_OFF.ordinal() + ",\"RESULT\":5}");
        Phone.run(50);
        assertEquals("Close the preview :fail5", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceView1).getVisibility());
    }

    @Test
    public void aDroppedLinkClearsTheCameraAndStartsTheSessionOver() throws Exception {
        H264Activity activity = startSession();
        View background = activity.findViewById(R.id.imgBackground);
        // Forced back to VISIBLE so the later wait can only pass once the restarted preview hides
        // it again.
        background.setVisibility(View.VISIBLE);
        int parameterRequests = camera.count(Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET);
        int streamLinks = camera.streamLinks;
        // After the drop the app clears its camera info and then starts over. It sends exactly one
        // more parameter request, gets the info back, opens a new stream link and decodes new
        // frames.
        camera.dropLink();
        assertTrue(Phone.waitUntil(() -> TachApplication.getInstance().getCameraInfo() == null));
        assertTrue("preview on again", Phone.waitUntil(() -> background.getVisibility() == View.INVISIBLE));
        assertEquals(parameterRequests + 1, camera.count(Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET));
        assertTrue(TachApplication.getInstance().getCameraInfo() != null);
        assertTrue("the stream starts again on the new link", Phone.waitUntil(() -> camera.streamLinks > streamLinks));
        // Baseline, so the next wait needs frames decoded after the restart.
        int decoded = decodedNals.size();
        assertTrue(Phone.waitUntil(() -> decodedNals.size() > decoded));
    }

    @Test
    public void aLinkLossNoticeStopsThePreviewAndOneInitThreadStartsItAgain() throws Exception {
        H264Activity activity = startSession();
        assertTrue(Phone.waitUntil(() -> !decodedNals.isEmpty()));
        // Focus is lost first, then the same notice arrives twice. The duplicate must not add a
        // second stop or restart.
        activity.onWindowFocusChanged(false);
        activity.upData("tcp_fail_receive");
        activity.upData("tcp_fail_receive");
        // The first 100 ms let the stop take effect. No frames decoded in the next 300 ms then
        // shows the stream is stopped.
        Phone.run(100);
        int decoded = decodedNals.size();
        Phone.run(300);
        assertEquals("the preview is stopped", decoded, decodedNals.size());

        // Counts taken right before focus returns. The final assertion needs exactly one more
        // parameter request, so a second init thread started by the regained focus would fail it.
        int parameterRequests = camera.count(Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET);
        int decoders = decoderSurfaces.size();
        activity.onWindowFocusChanged(true);
        Thread.sleep(300); // a second init thread would ask now, before the main looper runs
        assertTrue("preview on again", Phone.waitUntil(() -> decoderSurfaces.size() > decoders));
        Phone.run(200);
        assertEquals("one init thread runs the session", parameterRequests + 1, camera.count(Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET));
    }

    @Test
    public void aPlayFailureStopsThePreviewWithAToast() {
        H264Activity activity = startSession();
        // MSG_PLAY_FAIL shows the network toast and stops the preview. A following preview-on
        // configures the decoder again, giving two surfaces: one from startSession and one from
        // the restart.
        activity.sendHandlerMessage(H264Activity.MSG_PLAY_FAIL);
        Phone.run(50);
        assertEquals("Check the network setting", ShadowToast.getTextOfLatestToast());
        activity.sendHandlerMessage(H264Activity.MSG_CMD_REQ_VID_ENC_PREVIEW_ON);
        Phone.run(50);
        assertEquals("the stopped preview starts anew", 2, decoderSurfaces.size());
    }
}
