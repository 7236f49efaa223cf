/*
 * Stand-in for the MR100 camera (a device, not rebuilt here), for tests and the start example. It
 * listens on loopback at TachControl.CAMERA_PORT and keeps its own settings.
 *
 * Wire format (this project's own, spoken by TachControl): one JSON object a line each way. The
 * app sends {"CMD":<Config.SEQ_CMD ordinal>,"SEQ":<n>[,"PARAM":{...}]}; the camera answers each
 * with {"CMD":<the same>,"RESULT":<0 for success>}, and CMD_REQ_SYS_PARAM_GET also with "PARAM",
 * its settings (M_BHT, M_AWB, M_LED_MODE, M_AE, M_CTS, FirmWare, M_CARD, Wifi_Param,
 * Sensor_Param). Its plain notice "sdcard_update" says that the SD card changed.
 *
 * Stream (this project's own framing, read by stubs/native/almain.c in place of RTSP): on
 * STREAM_PORT the camera sends whoever connects a frame each 33 ms, each a four-byte big-endian
 * length and then that many bytes: one H.264 NAL unit behind its start code 00 00 00 01. It sends
 * an SPS (type 7) and a PPS (type 8), then numbered frames, an IDR slice (type 5) first and then
 * slices (type 1), each with the frame's number as four bytes.
 */
package com.standin;

import com.tortador.mr100.contants.Config;
import com.tortador.mr100.control.TachControl;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInCamera implements Closeable {
    public static final int STREAM_PORT = 6667;
    private final ServerSocket server;
    private final ServerSocket streamServer;
    private volatile Socket client;
    private volatile Socket streamClient;

    // the camera's own settings and what it was told
    public volatile int brightness = 3;
    public volatile int contrast = 4;
    public volatile String firmware = "MR100-1.0";
    public volatile boolean cardOnline = true;
    public volatile int result = 0;
    public final List<JSONObject> commands = Collections.synchronizedList(new ArrayList<>());
    public volatile int streamLinks;

    public StandInCamera() throws IOException {
        server = listen(TachControl.CAMERA_PORT);
        streamServer = listen(STREAM_PORT);
        start(this::accept);
        start(this::acceptStream);
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return socket;
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "StandInCamera");
        thread.setDaemon(true);
        thread.start();
    }

    /** How many times the camera was sent cmd. */
    public int count(Config.SEQ_CMD cmd) {
        synchronized (commands) {
            return (int) commands.stream().filter(c -> c.optInt("CMD", -1) == cmd.ordinal()).count();
        }
    }

    public boolean linked() {
        return client != null;
    }

    /** Drops the links to the app, as a camera that went out of range would. */
    public void dropLink() throws IOException {
        Socket socket = client;
        client = null;
        if (socket != null) {
            socket.close();
        }
        if (streamClient != null) {
            streamClient.close();
        }
    }

    public void send(String line) throws IOException {
        OutputStream out = client.getOutputStream();
        synchronized (this) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                client = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    JSONObject command = new JSONObject(line);
                    commands.add(command);
                    JSONObject reply = new JSONObject().put("CMD", command.getInt("CMD")).put("RESULT", result);
                    if (command.getInt("CMD") == Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET.ordinal()) {
                        reply.put("PARAM", parameters());
                    }
                    send(reply.toString());
                }
            } catch (IOException | JSONException e) {
                // the link dropped; wait for the next one
            }
        }
    }

    private void acceptStream() {
        while (!streamServer.isClosed()) {
            try {
                Socket socket = streamServer.accept();
                streamClient = socket;
                streamLinks++;
                start(() -> stream(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void stream(Socket socket) {
        try (DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            sendNal(out, new byte[]{0x67, 0x42, 0x00, 0x1e, (byte) 0xab});
            sendNal(out, new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80});
            for (int number = 0; ; number++) {
                sendNal(out, ByteBuffer.allocate(5).put((byte) (number == 0 ? 0x65 : 0x41)).putInt(number).array());
                Thread.sleep(33);
            }
        } catch (IOException | InterruptedException e) {
            // the app left the stream
        }
    }

    private static void sendNal(DataOutputStream out, byte[] nal) throws IOException {
        out.writeInt(4 + nal.length);
        out.write(new byte[]{0, 0, 0, 1});
        out.write(nal);
        out.flush();
    }

    private JSONObject parameters() throws JSONException {
        return new JSONObject().put("M_BHT", brightness).put("M_AWB", 1).put("M_LED_MODE", 0).put("M_AE", 2)
                .put("M_CTS", contrast).put("FirmWare", firmware)
                .put("M_CARD", new JSONObject().put("online", cardOnline ? 1 : 0)
                        .put("freeSpace", 1000).put("usedSpace", 24).put("totalSpace", 1024))
                .put("Wifi_Param", new JSONObject().put("ssid", "MR100_CAM").put("pass_phrase", "12345678"))
                .put("Sensor_Param", new JSONObject().put("flip", 1));
    }

    @Override
    public void close() throws IOException {
        server.close();
        streamServer.close();
        dropLink();
    }
}
