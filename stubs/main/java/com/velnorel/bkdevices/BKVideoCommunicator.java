/* Stand-in for the maker's BK device library (com.velnorel.bkdevices): see DevicesHub. */
package com.velnorel.bkdevices;

import com.velnorel.deviceshub.base.VideoCommunicator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * The BK video channel. It can ask the device for its MAC string ahead of the frames, and can
 * watch for error frames.
 */
public class BKVideoCommunicator extends VideoCommunicator {
    private volatile boolean getMacString;
    private volatile boolean untilReceived;
    private volatile String macString;

    private volatile boolean judgeErrorFrame;
    private volatile int errorFrameCount;
    private volatile int errorFrameSize;
    private volatile JudgeErrorFrameCallback judgeErrorFrameCallback;
    private int errorFramesInARow;

    public BKVideoCommunicator(String host, int port) {
        super(host, port);
    }

    /**
     * getMacString: ask the device for its MAC string on each connect. untilReceived: without
     * it no frame is read; the link is made again until the string arrives.
     */
    public void setGetMacStringUtilReceived(boolean getMacString, boolean untilReceived) {
        this.getMacString = getMacString;
        this.untilReceived = untilReceived;
    }

    /**
     * After count error frames in a row (larger than size bytes, or not a whole JPEG), calls
     * callback.frameError(true). Error frames are not shown.
     */
    public void judgeErrorFrame(boolean enable, int count, int size, JudgeErrorFrameCallback callback) {
        errorFrameCount = count;
        errorFrameSize = size;
        judgeErrorFrameCallback = callback;
        judgeErrorFrame = enable;
    }

    @Override
    protected String request() {
        return super.request() + (getMacString ? " mac" : "");
    }

    @Override
    protected void beforeFrames(DataInputStream in) throws IOException {
        if (!getMacString) {
            return;
        }
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    throw new IOException("closed");
                }
                line.write(b);
            }
            macString = line.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            if (untilReceived) {
                throw e;
            }
        }
    }

    @Override
    protected void onFrameRead(byte[] frame) {
        if (judgeErrorFrame) {
            boolean wholeJpeg = frame.length > 4 && (frame[0] & 0xff) == 0xff && (frame[1] & 0xff) == 0xd8
                    && (frame[frame.length - 2] & 0xff) == 0xff && (frame[frame.length - 1] & 0xff) == 0xd9;
            if (frame.length > errorFrameSize || !wholeJpeg) {
                if (++errorFramesInARow >= errorFrameCount) {
                    errorFramesInARow = 0;
                    judgeErrorFrameCallback.frameError(true);
                }
                return;
            }
            errorFramesInARow = 0;
        }
        super.onFrameRead(frame);
    }

    public interface JudgeErrorFrameCallback {
        void frameError(boolean need);
    }
}
