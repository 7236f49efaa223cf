/*
 * Shows a device's video by taking JPEG frames from a VideoCommunicator, decoding them and handing
 * each to MultiFunctionRender, which draws on a GLSurfaceView created by setRender. Each shown
 * frame is also kept for capture and, while recording, passed to the MP4 encoder. start() raises a
 * playback counter and tags every frame from that connection with it. showFrame and stopPlayback
 * share the object's lock, so once stopPlayback returns, frames from an earlier start are dropped.
 * The first frame shown after construction or after stopPlayback posts onPrepared to the main
 * thread.
 */
package com.velnorel.ijkvideoview.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * Plays a device's video: reads its JPEG frames from the video communicator, shows them through
 * the GL render, takes photos of them and records them to MP4.
 */
public class IjkVideoView extends FrameLayout {
    /**
     * This is the only value setRender acts on; any other value leaves the view without a GL
     * surface, and frames are then stored but never drawn.
     */
    public static final int RENDER_GL = 0;

    /**
     * Lets showFrame deliver onPrepared on the main thread, whatever thread the frame listener
     * calls it from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The render lives as long as the view, so filter, magnification and VR settings made before
     * setRender still apply once the surface exists.
     */
    private final MultiFunctionRender render = new MultiFunctionRender();
    private GLSurfaceView glSurfaceView;
    private VideoCommunicator videoCommunicator;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    /**
     * The last frame shown, which capture reads; release sets it to null.
     */
    private volatile Bitmap latestFrame;
    /**
     * True once onPrepared has been posted for the current playback; stopPlayback sets it back to
     * false.
     */
    private volatile boolean prepared;
    /**
     * The size of the last frame shown; it stays 0 until the first frame, and release(true) resets
     * it to 0.
     */
    private volatile int mVideoWidth;
    private volatile int mVideoHeight;
    /**
     * Set only while recording. showFrame reads it once into a local, so a concurrent stopRecord
     * cannot null it between the check and the use.
     */
    private volatile EncodeBitmapAndMux2Mp4 encoder;
    /** Counts starts and stops; a frame read under an earlier count is not shown. */
    private volatile int playback;

    public IjkVideoView(Context context) {
        super(context);
    }

    public void setRender(int render) {
        // A second call does nothing because glSurfaceView is already set, so the surface is added
        // at most once.
        if (render == RENDER_GL && glSurfaceView == null) {
            glSurfaceView = new GLSurfaceView(getContext());
            // The render draws with GLES20 calls, so the context must be OpenGL ES 2.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setRenderer(this.render);
            // The surface draws only when requestRender is called, which happens for each shown
            // frame and each render setting.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            addView(glSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setVideoCommunicator(VideoCommunicator communicator) {
        // This takes effect at the next start(); a communicator that is already connected is
        // neither stopped nor replaced.
        videoCommunicator = communicator;
    }

    /** The frames are JPEG and are decoded in software whatever is chosen here. */
    public void setUsingMediaCodec(boolean usingMediaCodec) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // The listener is read on the main thread when the posted task runs, so a listener
        // replaced before then is the one called.
        onPreparedListener = listener;
    }

    public void start() {
        // Without a communicator, start() returns before raising the counter, so the playback
        // count is left as it was.
        if (videoCommunicator == null) {
            return;
        }
        // For example, if playback is 3, current becomes 4, and frames tagged 4 are shown until
        // stopPlayback raises playback to 5.
        int current = ++playback;
        // The lambda captures this start's count, so every frame from this connection carries it
        // into showFrame.
        videoCommunicator.setOnFrameListener(jpeg -> onFrame(jpeg, current));
        videoCommunicator.connect();
    }

    private void onFrame(byte[] jpeg, int current) {
        // Decoding runs outside the lock, so stopPlayback is not held up by it. decodeByteArray
        // returns null for bytes it cannot decode, and such a frame is dropped without any notice.
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame != null) {
            showFrame(frame, current);
        }
    }

    /** Shows a decoded frame, unless stopPlayback ran while it was being decoded. */
    private synchronized void showFrame(Bitmap frame, int current) {
        // This check runs under the lock that stopPlayback also takes, so a frame decoded before a
        // stop but arriving after it is not shown.
        if (current != playback) {
            return;
        }
        mVideoWidth = frame.getWidth();
        mVideoHeight = frame.getHeight();
        latestFrame = frame;
        // The render only stores the reference; the texture upload happens on the GL thread at the
        // next draw, which requestRender triggers.
        render.setFrame(frame);
        requestRender();
        EncodeBitmapAndMux2Mp4 recording = encoder;
        if (recording != null) {
            recording.addFrame(frame);
        }
        // Only the first frame of a playback gets here, because the flag is set before the post.
        if (!prepared) {
            prepared = true;
            mainHandler.post(() -> {
                // The count is checked again on the main thread because stopPlayback may run
                // between the post and the task. A listener cleared by stopBackgroundPlay is
                // skipped.
                if (onPreparedListener != null && current == playback) {
                    onPreparedListener.onPrepared(null);
                }
            });
        }
    }

    public synchronized void stopPlayback() {
        // The counter is raised first, so any frame still being decoded for the old playback fails
        // the check in showFrame.
        playback++;
        if (videoCommunicator != null) {
            videoCommunicator.setOnFrameListener(null);
            videoCommunicator.disconnect();
        }
        // Resetting the flag makes the next start post onPrepared again. The last frame, the
        // render's frame and the size are kept here; release clears them.
        prepared = false;
    }

    public void release(boolean clearTargetState) {
        // Recording ends before the frame is dropped. Afterwards capture returns false until a new
        // frame is shown.
        stopRecord();
        latestFrame = null;
        render.setFrame(null);
        // When clearTargetState is false, getmVideoWidth and getmVideoHeight keep the last frame's
        // size.
        if (clearTargetState) {
            mVideoWidth = 0;
            mVideoHeight = 0;
        }
    }

    public void stopBackgroundPlay() {
        // The communicator is dropped without a disconnect or listener change, so start() does
        // nothing until a new one is set. A pending onPrepared post finds the listener null.
        videoCommunicator = null;
        onPreparedListener = null;
    }

    /** Writes the latest frame, scaled to width x height, as a JPEG to path. */
    public boolean capture(String path, int width, int height) {
        // The volatile field is read once, so the null check and the scaling use the same frame.
        Bitmap frame = latestFrame;
        if (frame == null) {
            return false;
        }
        // createScaledBitmap throws IllegalArgumentException for a width or height of 0 or less;
        // that exception is not caught here.
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The result is the compress outcome at quality 90. A path that cannot be opened or
            // written ends in the catch and returns false.
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void startRecord(int width, int height, int bitRate, String path,
                            EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
        // Any running recording is stopped first, so at most one encoder receives frames.
        stopRecord();
        EncodeBitmapAndMux2Mp4 recording = new EncodeBitmapAndMux2Mp4(width, height, bitRate, path, callback);
        recording.start();
        // The encoder is published only after start(), so showFrame never feeds an encoder that
        // has not started.
        encoder = recording;
    }

    public void stopRecord() {
        EncodeBitmapAndMux2Mp4 recording = encoder;
        // The field is cleared before stop(), so frames shown later are not added to the encoder
        // while it is stopping. It is safe to call when nothing is recording.
        encoder = null;
        if (recording != null) {
            recording.stop();
        }
    }

    public void setGPUFilter(GPUImageFilter filter) {
        // A null filter becomes a plain GPUImageFilter in the render. The swap happens on the GL
        // thread at the draw this call requests.
        render.setFilter(filter);
        requestRender();
    }

    public void setMagnification(double magnification) {
        // The same factor is applied to both axes.
        setMagnification(magnification, magnification);
    }

    public void setMagnification(double x, double y) {
        // The factors are narrowed to float for the render; 1 fills the viewport.
        render.setMagnification((float) x, (float) y);
        requestRender();
    }

    public void setVRMode(boolean vrMode) {
        render.setVRMode(vrMode);
        requestRender();
    }

    public void setOnFrameByteBufferCallBack(MultiFunctionRender.OnFrameBufferCallback callback, int width, int height) {
        // No redraw is requested here, so the first read-back happens at the next draw that a
        // frame or setting causes.
        render.setOnFrameBufferCallback(callback, width, height);
    }

    public void setBeforeDrawCallBack(MultiFunctionRender.BeforeDrawCallback callback) {
        // The callback runs at the start of every draw, on the GL thread; its return value is
        // ignored.
        render.setBeforeDrawCallback(callback);
    }

    public int getmVideoWidth() {
        return mVideoWidth;
    }

    public int getmVideoHeight() {
        return mVideoHeight;
    }

    private void requestRender() {
        // Before setRender has made a surface, this does nothing, and settings wait for the first
        // draw after it.
        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
        }
    }
}
