package com.tortador.mr100.contants;

public class Config {
    /** The camera's commands; the ordinal is the command's code on the wire. */
    public enum SEQ_CMD {
        CMD_REQ_SYS_PARAM_GET,
        CMD_REQ_DATE_TIME_SET,
        CMD_REQ_VID_ENC_PREVIEW_ON,
        CMD_REQ_VID_ENC_PREVIEW_OFF,
        CMD_REQ_VID_ENC_CAPTURE,
        CMD_REQ_VID_ENC_START,
        CMD_REQ_VID_ENC_STOP,
        CMD_REQ_LED_IND_SET,
        CMD_REQ_ENC_CAPTURE_SET_NUM
    }
}
