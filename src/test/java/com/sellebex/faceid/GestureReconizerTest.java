/*
 * Robolectric tests of GestureReconizer. The first checks that model initialisation copies an
 * asset over a different file in external storage but leaves a matching copy untouched. The second
 * checks that a frame given while a detection is still in its callback is dropped, not queued, and
 * that the caller's bitmap is not recycled. The third checks the YV12 input path's NV21 output and
 * that a frame of another size is accepted.
 */
package com.sellebex.faceid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.cxcar.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GestureReconizerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theModelCopyKeepsAMatchingFileAndReplacesADifferentOne() throws Exception {
        File prototxt = new File(new File(MyEnvironment.getExternalStorageDirectory(), "face"), "5objs.prototxt");
        prototxt.getParentFile().mkdirs();
        // The file content is made different from the asset, so the first init must replace it.
        Files.write(prototxt.toPath(), "stale".getBytes());
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch counts down when initialisation calls back; the wait is at most 10 s.
        GestureReconizer.initAndCallback(context, loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        byte[] asset = readAll(context.getAssets().open("5objs.prototxt"));
        assertArrayEquals(asset, Files.readAllBytes(prototxt.toPath()));

        // A known timestamp makes any rewrite by the second init show up as a changed
        // lastModified.
        assertTrue(prototxt.setLastModified(1000000L));
        CountDownLatch again = new CountDownLatch(1);
        GestureReconizer.initAndCallback(context, again::countDown);
        assertTrue(again.await(10, TimeUnit.SECONDS));
        // The timestamp is unchanged, so the matching file was not written again.
        assertEquals("a matching copy is kept", 1000000L, prototxt.lastModified());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // The stream is closed even if reading fails.
            return stream.readAllBytes();
        }
    }

    @Test
    public void aFrameArrivingWhileOneIsDetectedIsDroppedAndTheCallersFrameIsKept() throws Exception {
        // copy with false gives an immutable bitmap, which the last assertion uses to check that
        // detection does not recycle it.
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger results = new AtomicInteger();
        // The callback blocks on the latch, which keeps the detector busy with this frame.
        GestureReconizer.yeahDetect(frame, result -> {
            results.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waiting for the first result ensures the detector is inside the blocking callback before
        // the second call.
        assertTrue(Phone.waitUntil(() -> results.get() == 1));
        GestureReconizer.yeahDetect(frame, result -> results.incrementAndGet());
        release.countDown();
        // 200 ms is enough for a queued second result to have arrived, had the second frame been
        // kept.
        Phone.run(200);
        assertEquals(1, results.get());
        // Once the first callback has returned, a new frame is accepted and reaches its callback.
        GestureReconizer.yeahDetect(frame, result -> results.incrementAndGet());
        assertTrue(Phone.waitUntil(() -> results.get() == 2));
        assertFalse("the caller's immutable frame is not recycled", frame.isRecycled());
    }

    @Test
    public void theYv12PathHandsOnNv21AndFollowsASizeChange() {
        // 4x2 YV12: Y plane, then V, then U (a quarter each)
        byte[] yv12 = {1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 30, 31};
        // 99 marks that no result has arrived yet.
        AtomicInteger result = new AtomicInteger(99);
        GestureReconizer.yeahDetect(context, yv12, 4, 2, result::set);
        assertTrue(Phone.waitUntil(() -> result.get() != 99));
        // The Y bytes 1 to 8 are kept. The V plane (20, 21) and the U plane (30, 31) are
        // interleaved V first, giving 20, 30, 21, 31.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 30, 21, 31}, GestureReconizer.nv21output);

        AtomicInteger larger = new AtomicInteger(99);
        assertTrue("a frame of another size is detected too", Phone.waitUntil(() -> {
            // An 8x4 frame takes 32 Y bytes and 16 chroma bytes, 48 in all. The call is repeated
            // inside the wait, since a call made while an earlier frame is still busy is dropped.
            GestureReconizer.yeahDetect(context, new byte[8 * 4 * 3 / 2], 8, 4, larger::set);
            return larger.get() != 99;
        }));
    }
}
