/*
 * Exercises IjkVideoView through each drone kind: anyka's HD720 request and what happens to a
 * frame caught by a stop, xr872's aspect stretch and photo capture, bk's MP4 recording, the VR
 * split with magnification and filters, and pacing of the frame-buffer callback. Tests that check
 * drawing call the render's GL callbacks by hand through startRender. RecordingFilter keeps each
 * draw's vertex coordinates, so the geometry can be checked without a real GL surface.
 */
package com.velnorel.ijkvideoview.widget.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.cxcar.MySharedPreferences;
import com.cxcar.Phone;
import com.cxcar.gxSelectUFOActivity;
import com.gx_Wifi.GXWiFiManager;
import com.standin.StandInDrone;
import com.util.WiFiHandlerAnyka;
import com.util.WiFiHandlerBK;
import com.util.WiFiHandlerXR872;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.FireworksFilter;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    /** Records the vertex coordinates of each draw. */
    static class RecordingFilter extends GPUImageFilter {
        /**
         * One entry per onDraw, so two entries after one onDrawFrame means the frame was drawn
         * twice.
         */
        final List<float[]> draws = new ArrayList<>();

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            // Eight floats are the x,y of four corners, in the order (-1,-1), (1,-1), (-1,1),
            // (1,1) for a full-screen quad.
            float[] cube = new float[8];
            // Rewound so the copy starts at the first corner wherever the render left the
            // position.
            cubeBuffer.position(0);
            cubeBuffer.get(cube);
            draws.add(cube);
        }
    }

    /** Draws as GLSurfaceView's thread would. */
    private static MultiFunctionRender startRender(IjkVideoView view) throws Exception {
        Field field = IjkVideoView.class.getDeclaredField("render");
        field.setAccessible(true);
        MultiFunctionRender render = (MultiFunctionRender) field.get(view);
        render.onSurfaceCreated(null, null);
        // The 1280x720 output size is what later tests rely on, for example
        // fireworks.getOutputWidth() == 1280.
        render.onSurfaceChanged(null, 1280, 720);
        return render;
    }

    @Test
    public void anykaPlaysAtTheHd720QualityAndHidesTheBackground() throws Exception {
        // Set before launch. With it, the anyka drone is asked for quality "1".
        RuntimeEnvironment.getApplication().getSharedPreferences(MySharedPreferences.NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(MySharedPreferences.HD720_PREVIEW, true).commit();
        try (StandInDrone drone = new StandInDrone("anyka")) {
            gxSelectUFOActivity activity = Phone.launchOn(drone);
            assertTrue(Phone.waitUntil(() -> WiFiHandlerAnyka.getIjkVideoView().getmVideoHeight() == 480));
            assertEquals("1", drone.qualityRequested);
            assertTrue(Phone.waitUntil(() -> activity.findViewById(com.flt_w10.R.id.imgBackground).getVisibility() != View.VISIBLE));
            IjkVideoView view = WiFiHandlerAnyka.getIjkVideoView();
            // Both fields are private. Reflection reaches the listener that the video channel
            // calls for each frame, so a frame can be delivered by hand after the stop.
            Field channel = IjkVideoView.class.getDeclaredField("videoCommunicator");
            Field listener = VideoCommunicator.class.getDeclaredField("onFrameListener");
            channel.setAccessible(true);
            listener.setAccessible(true);
            VideoCommunicator.OnFrameListener reader = (VideoCommunicator.OnFrameListener) listener.get(channel.get(view));
            // Stopped first; a 1920x1080 JPEG then arrives as if it were already in flight. It
            // must be dropped: the width stays 0 and capture returns false.
            GXWiFiManager.getInstance().getWiFiHandler().stopVideo(null);
            int sent = drone.framesSent;
            ByteArrayOutputStream inFlight = new ByteArrayOutputStream();
            Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, inFlight);
            reader.onFrame(inFlight.toByteArray());
            Phone.run(500);
            // One extra frame is allowed for a send that was already under way when the stop
            // arrived.
            assertTrue("the stream stops", drone.framesSent <= sent + 1);
            assertEquals("a frame in flight at the stop is dropped", 0, view.getmVideoWidth());
            assertFalse(view.capture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "late.jpg").getPath(), 64, 36));
        }
    }

    @Test
    public void xr872StretchesA600LineVideoBeforeEachDraw() throws Exception {
        try (StandInDrone drone = new StandInDrone("xr872")) {
            drone.setFrame(800, 600, 0xff808080);
            Phone.launchOn(drone);
            IjkVideoView view = WiFiHandlerXR872.getIjkVideoView();
            assertTrue(Phone.waitUntil(() -> view.getmVideoHeight() == 600));
            MultiFunctionRender render = startRender(view);
            RecordingFilter filter = new RecordingFilter();
            view.setGPUFilter(filter);
            render.onDrawFrame(null);
            // The y values are the surface aspect over the video aspect: (1280/720) / (800/600) =
            // 1.7778 / 1.3333 ≈ 1.333. Width fills the surface and height overflows it. The
            // tolerance covers the rounded 1.333.
            assertArrayEquals(new float[]{-1f, -1.333f, 1f, -1.333f, -1f, 1.333f, 1f, 1.333f}, filter.draws.get(0), 1e-4f);
        }
    }

    @Test
    public void takePhotoWritesAJpegOfTheHandlersSizeAndScansIt() throws Exception {
        try (StandInDrone drone = new StandInDrone("xr872")) {
            Phone.launchOn(drone);
            assertTrue(Phone.waitUntil(() -> WiFiHandlerXR872.getIjkVideoView().getmVideoWidth() > 0));
            gxSelectUFOActivity.imgBtnPhoto.performClick();
            String path = ((WiFiHandlerXR872) GXWiFiManager.getInstance().getWiFiHandler()).photoFilePath;
            assertTrue(path.endsWith(".jpg"));
            // 900 ms lets the photo be written and handed to the media scanner before its path is
            // checked.
            Phone.run(900);
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            byte[] jpeg = Files.readAllBytes(new File(path).toPath());
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            assertEquals("image/jpeg", options.outMimeType);
            // The size comes from the handler, 1920x1080, and is read from the JPEG header alone
            // (inJustDecodeBounds).
            assertEquals(1920, options.outWidth);
            assertEquals(1080, options.outHeight);
        }
    }

    @Test
    public void recordingWritesAnMp4AndScansItWhenFinished() throws Exception {
        AtomicInteger encodedFrames = new AtomicInteger();
        // The input buffer holds one 640x480 YUV 4:2:0 frame: 640 * 480 * 3 / 2 = 460,800 bytes.
        // Each encode writes 8 bytes, a start code and then an IDR NAL (0x65 & 0x1f = 5), so three
        // frames give at least 24 bytes of file.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 4096, (in, out) -> {
            encodedFrames.incrementAndGet();
            out.put(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
        }));
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.launchOn(drone);
            WiFiHandlerBK bk = (WiFiHandlerBK) GXWiFiManager.getInstance().getWiFiHandler();
            assertTrue(Phone.waitUntil(() -> WiFiHandlerBK.getIjkVideoView().getmVideoWidth() > 0));
            bk.startRecord(null);
            // Waits for three encoded frames before stopping, so the file has samples to write.
            assertTrue(Phone.waitUntil(() -> encodedFrames.get() >= 3));
            bk.stopRecord(null);
            assertTrue(Phone.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith(".mp4"))));
            String mp4 = ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p.endsWith(".mp4")).findFirst().get();
            assertTrue(new File(mp4).length() >= 3 * 8);
        } finally {
            // In finally, so the encoder is removed even when an assertion fails.
            ShadowMediaCodec.clearCodecs();
        }
    }

    @Test
    public void vrMagnificationAndFiltersReachTheDraw() throws Exception {
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.launchOn(drone);
            IjkVideoView view = WiFiHandlerBK.getIjkVideoView();
            assertTrue(Phone.waitUntil(() -> view.getmVideoWidth() > 0));
            MultiFunctionRender render = startRender(view);
            RecordingFilter filter = new RecordingFilter();
            WiFiHandlerBK.setGPUFilter(filter);
            // With magnification 2 and twoScreen(true, false), one frame draws once per eye. The
            // second draw's corners are ±2, twice the full-screen ±1.
            WiFiHandlerBK.setMagnification(2);
            GXWiFiManager.getInstance().getWiFiHandler().twoScreen(true, false);
            render.onDrawFrame(null);
            assertEquals("one draw for each eye", 2, filter.draws.size());
            assertArrayEquals(new float[]{-2f, -2f, 2f, -2f, -2f, 2f, 2f, 2f}, filter.draws.get(1), 1e-6f);

            FireworksFilter fireworks = new FireworksFilter();
            // Swapped in after rendering has begun: the next draw must initialize the new filter
            // and size it to the 1280-wide surface.
            WiFiHandlerBK.setGPUFilter(fireworks);
            render.onDrawFrame(null);
            assertTrue(fireworks.isInitialized());
            assertEquals(1280, fireworks.getOutputWidth());
        }
    }

    @Test
    public void theFrameCallbackIsPacedByItsReturnValue() throws Exception {
        try (StandInDrone drone = new StandInDrone("bk")) {
            Phone.launchOn(drone);
            IjkVideoView view = WiFiHandlerBK.getIjkVideoView();
            assertTrue(Phone.waitUntil(() -> view.getmVideoWidth() > 0));
            MultiFunctionRender render = startRender(view);
            AtomicInteger calls = new AtomicInteger();
            view.setOnFrameByteBufferCallBack(buffer -> {
                assertEquals(426 * 240 * 4, buffer.capacity());
                calls.incrementAndGet();
                // A return of 50 asks for 50 ms before the next call. The second draw right after
                // the first is skipped, and the draw after a 60 ms run calls again.
                return 50;
            }, 426, 240);
            render.onDrawFrame(null);
            render.onDrawFrame(null);
            assertEquals(1, calls.get());
            Phone.run(60);
            render.onDrawFrame(null);
            assertEquals(2, calls.get());
        }
    }
}
