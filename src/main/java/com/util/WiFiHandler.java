/*
 * Every boolean default returns false and every int default returns 0, so a handler that overrides
 * nothing takes no action. The constructor's type is not kept.
 */
package com.util;

/**
 * Base of every device handler. A device that lacks a job keeps the body here, which does nothing
 * and reports no success.
 */
public class WiFiHandler {
    /**
     * Stored by setResolutionRatio but read by no method here.
     */
    private VideoResolutionRatio resolutionRatio;

    public WiFiHandler(int type) {
    }

    public boolean modifyWiFiSsid(String newSSID) {
        return false;
    }

    public boolean modifyWiFiChannel(int ch) {
        return false;
    }

    /**
     * gxSelectUFOActivity ignores this result and goes on to start control and video.
     */
    public boolean initConnection() {
        return false;
    }

    public void closeConnection() {
    }

    public boolean startVideo(Object o) {
        return false;
    }

    public void stopVideo(Object o) {
    }

    public void initSendControlData(Object context) {
    }

    public void sendControlData(byte[] dataIn) {
    }

    /**
     * false means no photo was taken; the callers shown ignore the result.
     */
    public boolean takePhoto(Object context, String path) {
        return false;
    }

    public void startRecord(Object context) {
    }

    public void stopRecord(Object context) {
    }

    public void startSDRecord() {
    }

    public void stopSDRecord() {
    }

    public int getFPS() {
        return 0;
    }

    public boolean isRecordingSD() {
        return false;
    }

    public boolean SDshot() {
        return false;
    }

    public int getSDState() {
        return 0;
    }

    public void twoScreen(boolean vrMode, boolean rec) {
    }

    public void rotateScreen() {
    }

    public void setResolutionRatio(VideoResolutionRatio ratio) {
        resolutionRatio = ratio;
    }
}
