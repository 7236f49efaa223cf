/*
 * Checks gesture control on an anyka drone by feeding solid-colour frames straight into the frame
 * callback that the handler set on the IjkVideoView's render, with no GL involved. The callback
 * returns how long to wait before the next frame. The test uses that value to tell skipped frames
 * (gestures off, 50) from analysed ones (gestures on, 20). With gestures on, a run of red frames
 * takes one photo, and each gray run followed by a green run toggles recording.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cxcar.Phone;
import com.cxcar.gxSelectUFOActivity;
import com.flt_w10.R;
import com.standin.StandInDrone;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class GestureControlTest {
    private static final int RED = 0xffe01010;
    private static final int GREEN = 0xff10e010;
    private static final int GRAY = 0xff808080;

    /** The frame callback the handler gave the video view, which the GL render feeds. */
    private static MultiFunctionRender.OnFrameBufferCallback frameCallback(IjkVideoView view) throws Exception {
        // render and onFrameBufferCallback are private, so reflection reaches the callback the
        // handler installed.
        Field renderField = IjkVideoView.class.getDeclaredField("render");
        renderField.setAccessible(true);
        Field callbackField = MultiFunctionRender.class.getDeclaredField("onFrameBufferCallback");
        callbackField.setAccessible(true);
        return (MultiFunctionRender.OnFrameBufferCallback) callbackField.get(renderField.get(view));
    }

    /** Feeds a 426x240 frame of one colour, as the render reads it back, n times. */
    private static int show(MultiFunctionRender.OnFrameBufferCallback callback, int color, int n) {
        // ARGB_8888 takes 4 bytes per pixel, so each buffer is 426 * 240 * 4 = 408,960 bytes, as a
        // render readback of that size would be.
        Bitmap frame = Bitmap.createBitmap(426, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        int wait = 0;
        for (int i = 0; i < n; i++) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(426 * 240 * 4);
            frame.copyPixelsToBuffer(buffer);
            // copyPixelsToBuffer moves the position to the end, so it is reset for the callback to
            // read from the first pixel.
            buffer.position(0);
            // Only the last frame's return value is kept. The 100 ms run after each frame is
            // longer than either wait seen here, so no frame is held back by the previous one's
            // wait.
            wait = callback.onFrameBuffer(buffer);
            Phone.run(100);
        }
        return wait;
    }

    @Test
    public void gesturesTakeAPhotoAndToggleRecordingOnlyWhileOn() throws Exception {
        try (StandInDrone drone = new StandInDrone("anyka")) {
            gxSelectUFOActivity activity = Phone.launchOn(drone);
            assertTrue(Phone.waitUntil(() -> WiFiHandlerAnyka.getIjkVideoView().getmVideoWidth() > 0));
            MultiFunctionRender.OnFrameBufferCallback callback = frameCallback(WiFiHandlerAnyka.getIjkVideoView());
            long scans = Phone.photoScans();
            // Even red frames take no photo while gestures are off; the later photo count checks
            // this.
            assertEquals("gestures off: frames are skipped", 50, show(callback, RED, 3));
            Phone.run(1000);
            assertEquals(scans, Phone.photoScans());

            activity.findViewById(R.id.btnGesture).performClick();
            assertTrue(gxSelectUFOActivity.isOpenGesture);
            Phone.run(1000);
            assertEquals(20, show(callback, RED, 5));
            Phone.run(1000);
            // Five red frames in a row still give only one photo.
            assertEquals("a held gesture fires once", scans + 1, Phone.photoScans());

            // A gray run between the green runs separates them. Each green run after gray flips
            // rec_fg, first on and then off.
            show(callback, GRAY, 2);
            show(callback, GREEN, 3);
            assertTrue(Phone.waitUntil(() -> gxSelectUFOActivity.rec_fg));
            show(callback, GRAY, 2);
            show(callback, GREEN, 3);
            assertTrue(Phone.waitUntil(() -> !gxSelectUFOActivity.rec_fg));
            assertFalse(gxSelectUFOActivity.rec_fg);
        }
    }
}
