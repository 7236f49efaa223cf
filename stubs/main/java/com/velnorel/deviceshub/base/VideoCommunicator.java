/* Stand-in for the maker's device library: see DevicesHub. */
package com.velnorel.deviceshub.base;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The video channel: asks the device for its stream at the default quality and reads its frames,
 * each a JPEG behind a four-byte length. A read that waits longer than the read timeout drops the
 * link, which then reconnects.
 */
public class VideoCommunicator extends Communicator {
    private volatile int videoDefaultQuality = 2;
    private volatile int readFrameTimeOut = 3000;
    private volatile OnFrameListener onFrameListener;

    public VideoCommunicator(String host, int port) {
        super(host, port);
    }

    public void setVideoDefaultQuality(int quality) {
        videoDefaultQuality = quality;
    }

    public void setReadFrameTimeOut(int ms) {
        readFrameTimeOut = ms;
    }

    public void setOnFrameListener(OnFrameListener listener) {
        onFrameListener = listener;
    }

    @Override
    protected void session() throws IOException {
        Socket s = connectSocket();
        s.setSoTimeout(readFrameTimeOut);
        OutputStream out = s.getOutputStream();
        out.write((request() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        beforeFrames(in);
        while (running) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            onFrameRead(frame);
        }
    }

    /** The request line: the quality asked for. */
    protected String request() {
        return String.valueOf(videoDefaultQuality);
    }

    protected void beforeFrames(DataInputStream in) throws IOException {
    }

    protected void onFrameRead(byte[] frame) {
        OnFrameListener listener = onFrameListener;
        if (listener != null) {
            listener.onFrame(frame);
        }
    }

    public interface OnFrameListener {
        void onFrame(byte[] jpeg);
    }
}
