/*
 * Draws the bitmap most recently passed to setFrame, as a GLSurfaceView.Renderer. Setters may run
 * on any thread and write volatile fields, and the GL thread reads them in onDrawFrame. Each draw
 * swaps in a pending filter, uploads the frame to a texture only when a new bitmap object has
 * arrived, and draws it in one viewport or in two side-by-side halves using a quad scaled by the
 * magnification. It can then draw the frame again into an off-screen framebuffer at the caller's
 * size, read the pixels back and let the callback choose when the next read-back happens.
 * onSurfaceCreated forgets earlier GL objects, because they belong to the context that was lost.
 */
package com.velnorel.ijkvideoview.widget.media.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * The GL render of the video: draws the latest frame through a GPUImage filter, in one viewport
 * or two side by side (VR), scaled by the magnification. It can hand the drawn frame, read back at
 * a size of the caller's, to a frame callback.
 */
public class MultiFunctionRender implements GLSurfaceView.Renderer {
    /**
     * The quad corners in clip space as x,y pairs: bottom-left, bottom-right, top-left, top-right,
     * in the triangle-strip order that GPUImageFilter draws. Magnification multiplies these
     * values.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Texture coordinates with no rotation, in the same corner order as CUBE.
     */
    private final FloatBuffer textureBuffer = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * Used only on the GL thread; setFilter goes through nextFilter instead.
     */
    private GPUImageFilter filter = new GPUImageFilter();
    /**
     * A filter waiting to be swapped in on the GL thread at the next draw.
     */
    private volatile GPUImageFilter nextFilter;
    private volatile Bitmap frame;
    /**
     * The bitmap that was last uploaded. Comparing references skips a re-upload when a setting,
     * not a new frame, caused the redraw.
     */
    private Bitmap uploadedFrame;
    /**
     * Stays NO_TEXTURE until the first upload, and the draw stops after clearing until then.
     */
    private int textureId = OpenGlUtils.NO_TEXTURE;
    /**
     * The surface size from onSurfaceChanged; the viewport is set back to it after an off-screen
     * draw.
     */
    private int outputWidth;
    private int outputHeight;
    private volatile float magnificationX = 1f;
    private volatile float magnificationY = 1f;
    private volatile boolean vrMode;
    private volatile BeforeDrawCallback beforeDrawCallback;
    private volatile OnFrameBufferCallback onFrameBufferCallback;
    /**
     * The size of the off-screen draw and of the buffer returned to the callback.
     */
    private volatile int frameBufferWidth;
    private volatile int frameBufferHeight;
    /**
     * The uptime in ms from which the next read-back is allowed. It starts at 0, so the first draw
     * with a callback reads back.
     */
    private long nextFrameBufferTime;
    /**
     * 0 means the off-screen framebuffer has not been created in the current context.
     */
    private int frameBufferId;
    private int frameBufferTextureId;

    public void setFrame(Bitmap frame) {
        // The bitmap is kept by reference and uploaded at the next draw. Null stops new uploads,
        // but the texture already uploaded is still drawn.
        this.frame = frame;
    }

    public void setFilter(GPUImageFilter filter) {
        // Null is replaced by a plain GPUImageFilter, so drawing continues without an effect
        // instead of having no filter.
        nextFilter = filter == null ? new GPUImageFilter() : filter;
    }

    public void setMagnification(float x, float y) {
        magnificationX = x;
        magnificationY = y;
    }

    public void setVRMode(boolean vrMode) {
        this.vrMode = vrMode;
    }

    public void setBeforeDrawCallback(BeforeDrawCallback callback) {
        beforeDrawCallback = callback;
    }

    public void setOnFrameBufferCallback(OnFrameBufferCallback callback, int width, int height) {
        // The size is written before the callback. A draw that reads the new callback through this
        // volatile field therefore also sees the size that goes with it.
        frameBufferWidth = width;
        frameBufferHeight = height;
        onFrameBufferCallback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Opaque black shows wherever the quad does not cover, and before the first frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // The new context has no texture or framebuffer from before. Resetting these forces a
        // fresh upload and a new framebuffer at the next use.
        textureId = OpenGlUtils.NO_TEXTURE;
        uploadedFrame = null;
        frameBufferId = 0;
        // Builds the current filter's program in the new context if it is not built yet.
        filter.ifNeedInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // The filter needs the output size; a filter swapped in later gets it in onDrawFrame.
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        BeforeDrawCallback before = beforeDrawCallback;
        if (before != null) {
            before.beforeDrawFrame();
        }
        // The pending filter is taken and cleared, the old program is destroyed, and the new
        // filter is set up with the current output size before it draws.
        GPUImageFilter next = nextFilter;
        if (next != null) {
            nextFilter = null;
            filter.destroy();
            filter = next;
            filter.ifNeedInit();
            filter.onOutputSizeChanged(outputWidth, outputHeight);
        }
        Bitmap current = frame;
        // A recycled bitmap is skipped. Passing the old texture id lets the library reuse that
        // texture, and false leaves the bitmap unrecycled for its other users.
        if (current != null && current != uploadedFrame && !current.isRecycled()) {
            textureId = OpenGlUtils.loadTexture(current, textureId, false);
            uploadedFrame = current;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Nothing is drawn until a frame has been uploaded, so the surface stays cleared.
        if (textureId == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        // The quad is rebuilt on every draw, so a new magnification shows at the next draw.
        FloatBuffer cube = scaledCube();
        if (vrMode) {
            // Integer halving: for a width of 1081, both halves are 540 wide, starting at x 0 and
            // 540, and the last column stays clear.
            int half = outputWidth / 2;
            GLES20.glViewport(0, 0, half, outputHeight);
            filter.onDraw(textureId, cube, textureBuffer);
            GLES20.glViewport(half, 0, half, outputHeight);
            filter.onDraw(textureId, cube, textureBuffer);
        } else {
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            filter.onDraw(textureId, cube, textureBuffer);
        }
        OnFrameBufferCallback callback = onFrameBufferCallback;
        // The callback's return value sets the wait. If it returns 100, frames drawn in the next
        // 100 ms are not read back; if it returns 0, every draw is read back.
        if (callback != null && SystemClock.uptimeMillis() >= nextFrameBufferTime) {
            ByteBuffer pixels = readFrame(cube, frameBufferWidth, frameBufferHeight);
            nextFrameBufferTime = SystemClock.uptimeMillis() + callback.onFrameBuffer(pixels);
        }
    }

    /** Draws the frame into an off-screen buffer of width x height and reads it back as RGBA. */
    private ByteBuffer readFrame(FloatBuffer cube, int width, int height) {
        // The framebuffer and its texture are created on the first read-back in each context, with
        // the size asked for at that time.
        if (frameBufferId == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBufferId = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            frameBufferTextureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextureId);
            // Passing null allocates an RGBA texture of width x height without filling it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextureId, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, width, height);
        // The same quad and filter as on screen, so magnification applies to the read-back too.
        // This is a single view even in VR mode.
        filter.onDraw(textureId, cube, textureBuffer);
        // 4 bytes per RGBA pixel; for example, 320 x 240 gives 307200 bytes in a direct buffer
        // that glReadPixels can fill.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // Rows come back in GL order, starting at the lower-left corner.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Rebinding framebuffer 0 and the surface viewport makes later drawing go to the screen
        // again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        return pixels;
    }

    /**
     * With magnification (2, 1), the x corners become -2 and 2 and the y corners stay at -1 and 1,
     * so the image is twice as wide as the viewport and only its middle half shows across.
     */
    private FloatBuffer scaledCube() {
        float[] cube = new float[CUBE.length];
        for (int i = 0; i < cube.length; i += 2) {
            cube[i] = CUBE[i] * magnificationX;
            cube[i + 1] = CUBE[i + 1] * magnificationY;
        }
        return floatBuffer(cube);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data from direct, native-order buffers, and the position is reset to 0
        // so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public interface OnFrameBufferCallback {
        /** Returns the ms until the next frame is wanted. */
        int onFrameBuffer(ByteBuffer byteBuffer);
    }

    public interface BeforeDrawCallback {
        /**
         * The render ignores the returned value.
         */
        int beforeDrawFrame();
    }
}
