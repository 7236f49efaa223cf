package com.util.serial;

/**
 * Encryption of the serial control data. The handlers build it in initSendControlData; no
 * device here encrypts its control data.
 */
public class SerialEncryptionUtil {
}
