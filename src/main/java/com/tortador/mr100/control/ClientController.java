package com.tortador.mr100.control;

/**
 * Takes what the camera link receives: each reply of the camera, and "tcp_fail_receive" when the
 * link drops.
 */
public interface ClientController {
    void upData(String data);
}
