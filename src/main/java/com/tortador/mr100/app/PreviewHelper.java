/*
 * previewStart tears down any running stream, builds an H.264 decoder that renders to the
 * SurfaceView's surface, then starts the RTSP stream. onFrame, called by Live555Handler for each
 * frame, feeds the decoder and renders all ready output. Every public method shares one lock, so a
 * frame never reaches a decoder that is being started or released.
 */
package com.tortador.mr100.app;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.SurfaceView;

import com.tortador.mr100.contants.Constants;
import com.tortador.mr100.control.TachControl;
import com.tortador.mr100.jni.Live555Handler;

import java.nio.ByteBuffer;

/**
 * The camera's preview: starts its stream through Live555Handler and decodes each H.264 frame that
 * arrives onto the SurfaceView. Tells the handler whether playing started (MSG_PLAY_SUCCESS) or
 * failed (MSG_PLAY_FAIL).
 */
public class PreviewHelper implements Live555Handler.PreviewListener {
    /**
     * Waits 10 ms for a free decoder input buffer; a frame that finds none is dropped.
     */
    private static final long INPUT_TIMEOUT_US = 10_000;

    private final SurfaceView surfaceView;
    private final Handler handler;
    /**
     * Seen as non-null from outside only between a successful previewStart and the next
     * previewStop.
     */
    private MediaCodec decoder;
    private long frameCount;

    public PreviewHelper(SurfaceView surfaceView, Handler handler) {
        this.surfaceView = surfaceView;
        this.handler = handler;
    }

    /** Starts the stream anew, also when one runs: after a lost link the old one is dead. */
    public synchronized void previewStart() {
        previewStop();
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(Constants.Media_Format.getString(MediaFormat.KEY_MIME));
            // The surface must already exist. A configure failure lands in the catch and reports
            // MSG_PLAY_FAIL while decoder is still null.
            codec.configure(Constants.Media_Format, surfaceView.getHolder().getSurface(), null, 0);
            codec.start();
            decoder = codec;
        } catch (Exception e) {
            handler.sendEmptyMessage(H264Activity.MSG_PLAY_FAIL);
            return;
        }
        if (Live555Handler.start("rtsp://" + TachControl.getHost() + "/live") != 0) {
            releaseDecoder();
            handler.sendEmptyMessage(H264Activity.MSG_PLAY_FAIL);
            return;
        }
        handler.sendEmptyMessage(H264Activity.MSG_PLAY_SUCCESS);
    }

    public synchronized void previewStop() {
        Live555Handler.shutDown();
        releaseDecoder();
    }

    public synchronized boolean isPreviewing() {
        return decoder != null;
    }

    private void releaseDecoder() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            // Nulled so that later onFrame calls return at once and a repeated release does
            // nothing.
            decoder = null;
        }
    }

    @Override
    public synchronized void onFrame(byte[] frame, int length) {
        if (decoder == null) {
            return;
        }
        int index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = decoder.getInputBuffer(index);
            input.clear();
            input.put(frame, 0, length);
            // Timestamps step 33,333 µs, about 30 frames a second; frame 30 gets 999,990 µs.
            decoder.queueInputBuffer(index, 0, length, frameCount++ * 33_333L, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Polls without waiting until the decoder has nothing ready; format and buffer change
        // codes are passed over.
        for (int out = decoder.dequeueOutputBuffer(info, 0); out != MediaCodec.INFO_TRY_AGAIN_LATER;
             out = decoder.dequeueOutputBuffer(info, 0)) {
            if (out >= 0) {
                // true renders the buffer onto the surface.
                decoder.releaseOutputBuffer(out, true);
            }
        }
    }
}
