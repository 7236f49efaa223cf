package com.tortador.mr100.jni;

/**
 * The camera's RTSP stream, received by live555 in almain. Each H.264 frame it receives goes to
 * the preview listener.
 */
public class Live555Handler {
    private static volatile PreviewListener previewListener;

    public static void setPreviewListener(PreviewListener listener) {
        previewListener = listener;
    }

    /** Starts receiving the stream at url; 0 when it started. */
    public static native int start(String url);

    public static native void shutDown();

    /** Called from almain with each frame it receives. */
    public static void onFrame(byte[] frame, int length) {
        PreviewListener listener = previewListener;
        if (listener != null) {
            listener.onFrame(frame, length);
        }
    }

    public interface PreviewListener {
        void onFrame(byte[] frame, int length);
    }
}
