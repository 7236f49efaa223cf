/* Stand-in for the maker's device library: see DevicesHub. */
package com.velnorel.deviceshub.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The control data channel: packets to the device and from it, over TCP (each packet behind a
 * two-byte length) or UDP (a datagram each; a first datagram "hello" tells the device where the
 * app is).
 */
public class RxTxCommunicator extends Communicator {
    public static final byte[] HELLO = "hello".getBytes(StandardCharsets.US_ASCII);

    private final boolean tcp;
    private volatile DataOutputStream tcpOut;
    private volatile DatagramSocket udpSocket;
    private volatile OnReceiveCallback onReceiveCallback;
    private Timer heartBeatTimer;

    public RxTxCommunicator(String host, int port, boolean tcp) {
        super(host, port);
        this.tcp = tcp;
    }

    public void setOnReceiveCallback(OnReceiveCallback callback) {
        onReceiveCallback = callback;
    }

    @Override
    protected void session() throws IOException {
        if (tcp) {
            Socket s = connectSocket();
            tcpOut = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                deliver(packet);
            }
        }
        DatagramSocket s = new DatagramSocket();
        udpSocket = s;
        s.connect(new InetSocketAddress(host, port));
        s.send(new DatagramPacket(HELLO, HELLO.length));
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            s.receive(datagram);
            deliver(Arrays.copyOf(buffer, datagram.getLength()));
        }
    }

    private void deliver(byte[] packet) {
        OnReceiveCallback callback = onReceiveCallback;
        if (callback != null) {
            callback.onReceive(packet);
        }
    }

    @Override
    protected void closeLink() {
        tcpOut = null;
        super.closeLink();
        close(udpSocket);
        udpSocket = null;
    }

    /** Sends one packet; one that finds the link down is lost. */
    public void send(byte[] data) {
        try {
            DataOutputStream out = tcpOut;
            DatagramSocket udp = udpSocket;
            if (tcp && out != null) {
                synchronized (out) {
                    out.writeShort(data.length);
                    out.write(data);
                    out.flush();
                }
            } else if (!tcp && udp != null) {
                udp.send(new DatagramPacket(data, data.length));
            }
        } catch (IOException e) {
            // the link reconnects by itself
        }
    }

    public synchronized void startSendHeartBeatPackage(int periodMs, byte[] data) {
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
        }
        heartBeatTimer = new Timer("HeartBeat", true);
        heartBeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                send(data);
            }
        }, periodMs, periodMs);
    }

    @Override
    public synchronized void disconnect() {
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
        super.disconnect();
    }

    public interface OnReceiveCallback {
        void onReceive(byte[] packet);
    }
}
