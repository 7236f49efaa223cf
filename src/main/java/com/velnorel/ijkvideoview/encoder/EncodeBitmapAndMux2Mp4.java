/*
 * Callers call start, then feed addFrame from any thread into an unbounded queue, then call stop.
 * The recording thread sets up the encoder and muxer, converts each frame to NV12, timestamps it
 * at 20 frames a second and drains encoded output into the muxer. After stop it sends end of
 * stream, drains the rest, releases both and calls onFinish. A failure in setup or in the loop
 * calls onEncoderErro instead, and onFinish is not called.
 */
package com.velnorel.ijkvideoview.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records video frames: each frame, scaled to the recording's size, is encoded to H.264 with a
 * MediaCodec encoder and muxed into an MP4 with MediaMuxer, on the recording's own thread.
 */
public class EncodeBitmapAndMux2Mp4 {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 20;
    /**
     * How long a frame waits for an encoder input buffer before it is counted as not taken.
     */
    private static final long INPUT_TIMEOUT_US = 500_000;
    /**
     * Each output poll waits 10 ms. At end of stream up to 100 empty polls are allowed, about one
     * second.
     */
    private static final long OUTPUT_TIMEOUT_US = 10_000;

    private final int width;
    private final int height;
    private final int bitRate;
    private final String path;
    private final EncodeStatusCallback callback;
    /**
     * Unbounded, so offer never refuses. Each bitmap stays referenced until the recording thread
     * takes it.
     */
    private final LinkedBlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
    /**
     * Written by caller threads and read by the recording thread. stop or a failed setup clears
     * it, and addFrame then drops frames.
     */
    private volatile boolean running;
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format. It guards sample writes and
     * muxer.stop.
     */
    private int track = -1;
    private long frameCount;

    public EncodeBitmapAndMux2Mp4(int width, int height, int bitRate, String path, EncodeStatusCallback callback) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.path = path;
        this.callback = callback;
    }

    /**
     * Must come before addFrame, because frames offered while running is false are dropped.
     */
    public void start() {
        running = true;
        new Thread(this::encode, "EncodeBitmapAndMux2Mp4").start();
    }

    public void addFrame(Bitmap frame) {
        if (running) {
            frames.offer(frame);
        }
    }

    /** Ends the recording; the MP4 is finished on the recording's thread, then onFinish is called. */
    public void stop() {
        // Only clears the flag. The loop notices within its 100 ms poll, and frames still queued
        // are not encoded.
        running = false;
    }

    private void encode() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // The semi-planar format matches the NV12 layout that toNV12 writes.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // Requests a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            // No surface, so input goes through byte buffers.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            // Cleared so addFrame stops queueing frames for an encoder that never started.
            running = false;
            callback.onEncoderErro(String.valueOf(e.getMessage()));
            return;
        }
        try {
            while (running) {
                // The timeout lets the loop recheck running even when no frames arrive.
                Bitmap frame = frames.poll(100, TimeUnit.MILLISECONDS);
                // false when no input buffer frees within 500 ms. That frame is lost, the callback
                // fires, and recording goes on.
                if (frame != null && !queueInput(frame, 0)) {
                    // the encoder has not finished the frames before this one
                    callback.onEncodingProcessNotFinishErro();
                }
                // Draining on every pass frees output buffers, so the encoder can accept later
                // input.
                drain(false);
            }
            // An empty buffer carrying only the end-of-stream flag.
            queueInput(null, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            codec.stop();
            codec.release();
            // The muxer starts only on the format change, and stopping one that never started
            // throws.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            callback.onEncoderErro(String.valueOf(e.getMessage()));
            return;
        }
        callback.onFinish();
    }

    private boolean queueInput(Bitmap frame, int flags) {
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        int size = 0;
        if (frame != null) {
            // Scaled to the exact recording size so the NV12 length is width*height*3/2, for
            // example 1,382,400 bytes at 1280x720.
            byte[] yuv = toNV12(Bitmap.createScaledBitmap(frame, width, height, true));
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(yuv);
            size = yuv.length;
        }
        // At 20 fps each frame adds 50,000 µs, so frame 3 is stamped 150,000 µs.
        codec.queueInputBuffer(index, 0, size, frameCount++ * 1_000_000L / FRAME_RATE, flags);
        return true;
    }

    /** Writes what the encoder has ready to the muxer; at the end of stream, all of it. */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // waits grows only at end of stream; otherwise the first empty poll returns.
        for (int waits = 0; waits < 100; ) {
            int index = codec.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                waits++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the codec setup data. The track must be added and the
                // muxer started before any sample is written.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Config buffers are skipped because the track format already holds them. Samples
                // that arrive before the track exists are dropped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    // Narrows the buffer to exactly this sample's bytes for the muxer.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                // false because there is no surface to render to.
                codec.releaseOutputBuffer(index, false);
                // The last buffer has been muxed, so draining ends.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** ARGB pixels to YUV 4:2:0 with interleaved U and V (NV12). */
    private static byte[] toNV12(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // A Y plane of w*h bytes, then one U,V pair for each 2x2 block, assuming even width and
        // height.
        byte[] yuv = new byte[w * h * 3 / 2];
        // Chroma starts right after the Y plane.
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Fixed-point math: the coefficients are scaled by 256, +128 rounds, and >>8
                // scales back. White (255,255,255) gives (56228>>8)+16 = 235, and black gives 16.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // U, then V, interleaved. Any gray pixel gives 128 for both, because each
                    // coefficient row sums to 0.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * Every method is called on the recording thread, not the caller's.
     */
    public interface EncodeStatusCallback {
        void onFinish();

        void onEncoderErro(String erroMessage);

        void onEncodingProcessNotFinishErro();
    }
}
