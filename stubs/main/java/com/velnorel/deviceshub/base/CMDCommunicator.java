/* Stand-in for the maker's device library: see DevicesHub. */
package com.velnorel.deviceshub.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The command channel: the app's commands to the device, one line each, and the presses of the
 * device's own buttons. Commands go out one at a time on the channel's sender thread.
 */
public class CMDCommunicator extends Communicator {
    private static final int REPLY_TIMEOUT_MS = 2000;
    private static final int RETRY_DELAY_MS = 200;

    /** 1 when the device's SD card is in, 0 when not, as its last SD status reply said. */
    public volatile int SDCardState;
    private volatile OnRemoteCMDListener onRemoteCMDListener;
    private final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CMDSender");
        thread.setDaemon(true);
        return thread;
    });

    public CMDCommunicator(String host, int port) {
        super(host, port);
    }

    public void setOnRemoteCMDListener(OnRemoteCMDListener listener) {
        onRemoteCMDListener = listener;
    }

    @Override
    protected void session() throws IOException {
        Socket s = connectSocket();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.split(" ", 4);
            if (words[0].equals("reply") && words.length >= 3) {
                replies.offer(words);
            } else if (words[0].equals("press") && words.length == 2 && onRemoteCMDListener != null) {
                if (words[1].equals("photo")) {
                    onRemoteCMDListener.onRemoteTakePhoto();
                } else if (words[1].equals("start_record")) {
                    onRemoteCMDListener.onRemoteStartRecord();
                } else if (words[1].equals("stop_record")) {
                    onRemoteCMDListener.onRemoteStopRecord();
                }
            }
        }
    }

    public void remoteStartRecord(boolean waitReply, int tries, OnExecuteCMDResult result) {
        execute("start_record", waitReply, tries, result);
    }

    public void remoteStopRecord(boolean waitReply, int tries, OnExecuteCMDResult result) {
        execute("stop_record", waitReply, tries, result);
    }

    public void remoteTakePhoto(boolean waitReply, int tries, OnExecuteCMDResult result) {
        execute("take_photo", waitReply, tries, result);
    }

    public void getRemoteSDCardStatus(boolean waitReply, int tries, OnExecuteCMDResult result) {
        execute("sd_status", waitReply, tries, result);
    }

    public void rotateVideo(boolean waitReply, int tries, boolean reversal, OnExecuteCMDResult result) {
        execute("rotate " + (reversal ? 1 : 0), waitReply, tries, result);
    }

    /**
     * Sends the command, up to tries times while the link is down or no reply came. With
     * waitReply the device's reply (status code and text) goes to result; -1 and null when none
     * came.
     */
    private void execute(String command, boolean waitReply, int tries, OnExecuteCMDResult result) {
        String name = command.split(" ")[0];
        sender.execute(() -> {
            try {
                for (int i = 0; i < Math.max(1, tries); i++) {
                    if (!send(command)) {
                        Thread.sleep(RETRY_DELAY_MS);
                        continue;
                    }
                    if (!waitReply) {
                        return;
                    }
                    String[] reply = awaitReply(name);
                    if (reply != null) {
                        String text = reply.length > 3 ? reply[3] : "";
                        if (name.equals("sd_status")) {
                            SDCardState = text.equals("1") ? 1 : 0;
                        }
                        if (result != null) {
                            result.onResult(Integer.parseInt(reply[2]), text);
                        }
                        return;
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
            if (result != null) {
                result.onResult(-1, null);
            }
        });
    }

    private String[] awaitReply(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        for (long left = REPLY_TIMEOUT_MS; left > 0; left = end - System.currentTimeMillis()) {
            String[] reply = replies.poll(left, TimeUnit.MILLISECONDS);
            if (reply != null && reply[1].equals(name)) {
                return reply;
            }
        }
        return null;
    }

    private boolean send(String command) {
        Socket s = socket;
        if (s == null || !s.isConnected() || s.isClosed()) {
            return false;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public interface OnRemoteCMDListener {
        void onRemoteTakePhoto();

        void onRemoteStartRecord();

        void onRemoteStopRecord();
    }

    public interface OnExecuteCMDResult {
        void onResult(int httpCode, String response);
    }
}
