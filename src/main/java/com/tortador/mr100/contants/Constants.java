package com.tortador.mr100.contants;

import android.media.MediaFormat;

public class Constants {
    /** The format of the camera's H.264 preview, for its decoder. */
    public static final MediaFormat Media_Format =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
}
