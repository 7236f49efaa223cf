/*
 * Holds the camera's parameters, filled through its setters and readable only as text through
 * toString. A non-null instance stored in TachApplication is what TachControl.isConnect takes as a
 * set-up session.
 */
package com.tortador.mr100.model;

/**
 * The camera's parameters.
 */
public class CameraInfo {
    /**
     * Every field starts at 0 or null until its setter runs. There is no getter, so toString is
     * the only reader in this class.
     */
    private int brightness;
    private int whiteBalance;
    private int flash;
    private int exposure;
    private int contrast;
    private String version;
    /**
     * The three SD card values are stored as given; nothing here checks that free plus used equals
     * total.
     */
    private int sdcardFreeSpace;
    private int sdcardUsedSpace;
    private int sdcardTotalSpace;
    private String wifiName;
    private String wifiPassword;
    private int flipOrientation;

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSdcardFreeSpace(int sdcardFreeSpace) {
        this.sdcardFreeSpace = sdcardFreeSpace;
    }

    public void setSdcardUsedSpace(int sdcardUsedSpace) {
        this.sdcardUsedSpace = sdcardUsedSpace;
    }

    public void setSdcardTotalSpace(int sdcardTotalSpace) {
        this.sdcardTotalSpace = sdcardTotalSpace;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setFlipOrientation(int flipOrientation) {
        this.flipOrientation = flipOrientation;
    }

    @Override
    public String toString() {
        // Lists all twelve fields in declaration order. A fresh instance prints
        // CameraInfo{brightness=0, whiteBalance=0, ..., version=null, ..., flipOrientation=0}.
        return "CameraInfo{brightness=" + brightness + ", whiteBalance=" + whiteBalance + ", flash=" + flash
                + ", exposure=" + exposure + ", contrast=" + contrast + ", version=" + version
                + ", sdcardFreeSpace=" + sdcardFreeSpace + ", sdcardUsedSpace=" + sdcardUsedSpace
                + ", sdcardTotalSpace=" + sdcardTotalSpace + ", wifiName=" + wifiName
                + ", wifiPassword=" + wifiPassword + ", flipOrientation=" + flipOrientation + "}";
    }
}
