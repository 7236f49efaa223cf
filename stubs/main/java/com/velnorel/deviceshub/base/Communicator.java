/* Stand-in for the maker's device library: see DevicesHub. */
package com.velnorel.deviceshub.base;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One channel to the device. It connects on its own thread and, after the link drops or fails,
 * connects again as often as setShouldReconnectTimes says (-1: without end), unless
 * setAutoReconnect turned that off.
 */
public abstract class Communicator {
    protected final String host;
    protected final int port;
    private volatile boolean autoReconnect = true;
    private volatile int reconnectIntervalSeconds = 1;
    private volatile int shouldReconnectTimes;
    protected volatile boolean running;
    private volatile Thread thread;
    /** The channel's TCP link, while one is open. */
    protected volatile Socket socket;

    protected Communicator(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setAutoReconnect(boolean autoReconnect, int intervalSeconds) {
        this.autoReconnect = autoReconnect;
        this.reconnectIntervalSeconds = intervalSeconds;
    }

    public void setShouldReconnectTimes(int times) {
        shouldReconnectTimes = times;
    }

    public synchronized void connect() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void disconnect() {
        running = false;
        thread = null;
        closeLink();
    }

    private void serve() {
        int reconnects = 0;
        while (running && thread == Thread.currentThread()) {
            try {
                session();
            } catch (IOException | RuntimeException e) {
                // the link failed or dropped
            }
            boolean current = thread == Thread.currentThread();
            if (current) {
                closeLink();
            }
            if (!current || !running || !autoReconnect
                    || (shouldReconnectTimes >= 0 && reconnects >= shouldReconnectTimes)) {
                break;
            }
            reconnects++;
            try {
                Thread.sleep(reconnectIntervalSeconds * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            if (thread == Thread.currentThread()) {
                running = false;
            }
        }
    }

    /** Opens the link and serves it until it drops. */
    protected abstract void session() throws IOException;

    /** Connects the channel's TCP link to the device. */
    protected Socket connectSocket() throws IOException {
        Socket s = new Socket();
        socket = s;
        s.connect(new InetSocketAddress(host, port), 3000);
        return s;
    }

    protected void closeLink() {
        close(socket);
    }

    protected static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
