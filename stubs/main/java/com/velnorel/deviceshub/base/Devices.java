/* Stand-in for the maker's device library: see DevicesHub. */
package com.velnorel.deviceshub.base;

/**
 * The three channels of one device.
 */
public class Devices {
    private final CMDCommunicator cmdCommunicator;
    private final RxTxCommunicator rxTxCommunicator;
    private final VideoCommunicator videoCommunicator;

    public Devices(CMDCommunicator cmd, RxTxCommunicator rxTx, VideoCommunicator video) {
        cmdCommunicator = cmd;
        rxTxCommunicator = rxTx;
        videoCommunicator = video;
    }

    public CMDCommunicator getCMDCommunicator() {
        return cmdCommunicator;
    }

    public RxTxCommunicator getRxTxCommunicator() {
        return rxTxCommunicator;
    }

    public VideoCommunicator getVideoCommunicator() {
        return videoCommunicator;
    }

    /** Disconnects the three channels for good. */
    public void close() {
        cmdCommunicator.disconnect();
        rxTxCommunicator.disconnect();
        videoCommunicator.disconnect();
    }
}
