package com.telnotra;

/**
 * Parent of ConfigureParameter, which holds every setting this app uses.
 */
public class DefaultConfigureParameters {
}
