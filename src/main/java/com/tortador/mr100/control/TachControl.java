package com.tortador.mr100.control;

import android.content.Context;

import com.tortador.mr100.TachApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The link to the camera: a socket, made on its own thread and made again whenever it drops,
 * that carries one JSON command or reply a line.
 */
public class TachControl {
    public static final String CAMERA_IP = "192.168.1.1";
    public static final int CAMERA_PORT = 6666;
    private static final int RECONNECT_DELAY_MS = 1000;
    private static TachControl control;

    private Context context;
    private volatile ClientController clientController;
    private volatile Socket socket;
    private Thread linkThread;

    public static synchronized TachControl getControl(Context context) {
        if (control == null) {
            control = new TachControl();
            control.context = context;
        }
        return control;
    }

    /** The camera's address, or the device.host system property when set. */
    public static String getHost() {
        return System.getProperty("device.host", CAMERA_IP);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setClientController(ClientController clientController) {
        this.clientController = clientController;
    }

    /** Starts the link, once. */
    public synchronized void entry() {
        if (linkThread == null) {
            linkThread = new Thread(this::link, "TachControl");
            linkThread.setDaemon(true);
            linkThread.start();
        }
    }

    private void link() {
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(getHost(), CAMERA_PORT), 3000);
                socket = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    upData(line);
                }
            } catch (IOException e) {
                // not reached, or dropped
            }
            if (socket != null) {
                socket = null;
                upData("tcp_fail_receive");
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void upData(String data) {
        ClientController controller = clientController;
        if (controller != null) {
            controller.upData(data);
        }
    }

    /** Sends one command; false when the link is down or the send failed. */
    public boolean testCmd(String json) {
        Socket s = socket;
        if (s == null) {
            return false;
        }
        try {
            synchronized (this) {
                OutputStream out = s.getOutputStream();
                out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isConnectSocket() {
        return socket != null;
    }

    /** True when the link is up and the camera session is set up (its parameters are known). */
    public boolean isConnect() {
        return isConnectSocket() && TachApplication.getInstance().getCameraInfo() != null;
    }
}
