package com.util;

/**
 * The video resolutions a camera can be set to.
 */
public enum VideoResolutionRatio {
    VGA, HD720P, HD1080P
}
