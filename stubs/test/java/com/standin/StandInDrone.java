/*
 * Stand-in for an Anyka, BK or XR872 drone (a device, not rebuilt here), for tests and the start
 * example. It listens on loopback, keeps its own state and makes its own JPEG video frames.
 *
 * Wire formats (this project's own, spoken by the device library replacement in stubs/main):
 * - Command channel, TCP port DevicesHub.CMD_PORT, one line of text each way. The app sends
 *   "start_record", "stop_record", "take_photo", "sd_status" or "rotate 0|1"; the drone answers
 *   each with "reply <command> 200 <text>" (text: "1" or "0", card in or not, for sd_status, else
 *   "ok"). A press of the drone's own buttons is "press photo|start_record|stop_record".
 * - RxTx channel, port DevicesHub.RXTX_PORT: Anyka over TCP, each packet a two-byte big-endian
 *   length then its bytes; BK and XR872 over UDP, a datagram a packet, the app's first, empty
 *   datagram telling the drone where to send. Anyka also takes a UDP copy of each control packet
 *   on port 50000. A one-byte packet 0 is Anyka's heartbeat.
 * - Video channel, TCP port DevicesHub.VIDEO_PORT: the app sends one line, "<quality>" or
 *   "<quality> mac"; the drone answers "mac" with its MAC string and a newline, then sends frames,
 *   each a four-byte big-endian length then a JPEG.
 */
package com.standin;

import android.graphics.Bitmap;

import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.RxTxCommunicator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StandInDrone implements Closeable {
    public static final int UDP_COPY_PORT = 50000;
    public static final String MAC = "0a:1b:2c:3d:4e:5f";

    public final String kind;
    private final List<Closeable> sockets = new ArrayList<>();
    private volatile boolean open = true;

    // the drone's state
    public final List<byte[]> controlPackets = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> udpCopies = Collections.synchronizedList(new ArrayList<>());
    public volatile int heartbeats;
    public volatile boolean sdRecording;
    public volatile int sdPhotos;
    public volatile boolean sdCardIn = true;
    public volatile boolean rotated;
    public volatile int rotateCommands;
    public volatile int battery = 80;
    public volatile String qualityRequested;
    public volatile int framesSent;

    private volatile int frameWidth = 640;
    private volatile int frameHeight = 480;
    private volatile int frameColor = 0xff3060a0;
    private volatile byte[] frame;
    private volatile int oversizedFramesToSend;
    private volatile OutputStream cmdOut;
    private volatile DataOutputStream rxTxOut;
    private volatile DatagramSocket rxTxUdp;
    private volatile SocketAddress appUdpAddress;

    /** kind: "anyka", "bk" or "xr872". */
    public StandInDrone(String kind) throws IOException {
        this.kind = kind;
        serve(DevicesHub.CMD_PORT, this::commands);
        serve(DevicesHub.VIDEO_PORT, this::video);
        if (kind.equals("anyka")) {
            serve(DevicesHub.RXTX_PORT, this::rxTxTcp);
            DatagramSocket copies = udp(UDP_COPY_PORT);
            thread(() -> receive(copies, udpCopies));
        } else {
            rxTxUdp = udp(DevicesHub.RXTX_PORT);
            thread(() -> receive(rxTxUdp, controlPackets));
        }
    }

    public void setFrame(int width, int height, int color) {
        frameWidth = width;
        frameHeight = height;
        frameColor = color;
        frame = null;
    }

    /** The next count frames are larger than any the drone makes, and no JPEG. */
    public void sendOversizedFrames(int count) {
        oversizedFramesToSend = count;
    }

    /** Presses the drone's photo ("photo") or record ("start_record", "stop_record") button. */
    public void press(String button) throws IOException {
        OutputStream out = cmdOut;
        if (out == null) {
            throw new IOException("no app connected");
        }
        synchronized (out) {
            out.write(("press " + button + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** An XR872 status packet: 'f' '>' battery 0 0 flags xor(1..5) 0x99. */
    public static byte[] statusPacket(int battery, int flags) {
        byte[] packet = {'f', '>', (byte) battery, 0, 0, (byte) flags, 0, (byte) 0x99};
        for (int i = 1; i <= 5; i++) {
            packet[6] ^= packet[i];
        }
        return packet;
    }

    /** Sends the app an XR872 status packet with the drone's battery and these flags (1: photo, 2: record). */
    public void sendStatus(int flags) throws IOException {
        sendRxTx(statusPacket(battery, flags));
    }

    /** Sends a packet to the app on the RxTx channel. */
    public void sendRxTx(byte[] packet) throws IOException {
        if (rxTxUdp != null) {
            if (appUdpAddress == null) {
                throw new IOException("no app connected");
            }
            rxTxUdp.send(new DatagramPacket(packet, packet.length, appUdpAddress));
            return;
        }
        DataOutputStream out = rxTxOut;
        if (out == null) {
            throw new IOException("no app connected");
        }
        synchronized (out) {
            out.writeShort(packet.length);
            out.write(packet);
            out.flush();
        }
    }

    public byte[] lastControlPacket() {
        synchronized (controlPackets) {
            return controlPackets.isEmpty() ? null : controlPackets.get(controlPackets.size() - 1);
        }
    }

    public boolean appConnected() {
        return cmdOut != null && (rxTxUdp != null ? appUdpAddress != null : rxTxOut != null);
    }

    private void commands(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        cmdOut = out;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.split(" ");
            String text = "ok";
            switch (words[0]) {
                case "start_record":
                    sdRecording = true;
                    break;
                case "stop_record":
                    sdRecording = false;
                    break;
                case "take_photo":
                    sdPhotos++;
                    break;
                case "sd_status":
                    text = sdCardIn ? "1" : "0";
                    break;
                case "rotate":
                    rotated = words[1].equals("1");
                    rotateCommands++;
                    break;
                default:
                    continue;
            }
            synchronized (out) {
                out.write(("reply " + words[0] + " 200 " + text + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        if (cmdOut == out) {
            cmdOut = null;
        }
    }

    private void rxTxTcp(Socket socket) throws IOException {
        rxTxOut = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] packet = new byte[in.readUnsignedShort()];
            in.readFully(packet);
            record(packet, controlPackets);
        }
    }

    private void receive(DatagramSocket socket, List<byte[]> into) {
        byte[] buffer = new byte[2048];
        while (open) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            if (socket == rxTxUdp) {
                appUdpAddress = datagram.getSocketAddress();
            }
            byte[] packet = Arrays.copyOf(buffer, datagram.getLength());
            if (!Arrays.equals(packet, RxTxCommunicator.HELLO)) {
                record(packet, into);
            }
        }
    }

    private void record(byte[] packet, List<byte[]> into) {
        if (into == controlPackets && packet.length == 1 && packet[0] == 0) {
            heartbeats++;
            return;
        }
        into.add(packet);
    }

    private void video(Socket socket) throws IOException, InterruptedException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = socket.getInputStream().read(); b != '\n' && b >= 0; b = socket.getInputStream().read()) {
            line.write(b);
        }
        String[] request = line.toString("UTF-8").split(" ");
        qualityRequested = request[0];
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (request.length > 1 && request[1].equals("mac")) {
            out.write((MAC + "\n").getBytes(StandardCharsets.UTF_8));
        }
        while (open) {
            byte[] jpeg = frame();
            if (oversizedFramesToSend > 0) {
                oversizedFramesToSend--;
                jpeg = new byte[100 * 1024];
            }
            out.writeInt(jpeg.length);
            out.write(jpeg);
            out.flush();
            framesSent++;
            Thread.sleep(50);
        }
    }

    private byte[] frame() {
        byte[] jpeg = frame;
        if (jpeg == null) {
            Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(frameColor);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg = out.toByteArray();
            frame = jpeg;
        }
        return jpeg;
    }

    private interface Connection {
        void serve(Socket socket) throws Exception;
    }

    private void serve(int port, Connection connection) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(server);
        thread(() -> {
            while (open) {
                try {
                    Socket socket = server.accept();
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    thread(() -> {
                        try {
                            connection.serve(socket);
                        } catch (Exception e) {
                            // the app went away
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private DatagramSocket udp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(socket);
        return socket;
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "StandInDrone");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        open = false;
        synchronized (sockets) {
            for (Closeable socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
