/*
 * Connects to a camera device through DevicesHub, shows its live video in a shared IjkVideoView
 * placed in the gxSelectUFOActivity screen, and implements the WiFiHandler operations on top of
 * them. The constructor opens the device and its command channel and installs the view.
 * initConnection then opens the RxTx channel with a heartbeat, and startVideo hands the video
 * channel to the view and starts playback. Phone-side photos and recordings come from the view's
 * frames, while SD-card photo, recording, status and rotation go out as remote commands. The view
 * is held in a static field, so every instance and the static helpers act on the last view the
 * constructor installed.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bwin.airtoplay.Utilities;
import com.cxcar.MySharedPreferences;
import com.cxcar.gxSelectUFOActivity;
import com.flt_w10.R;
import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;
import com.util.serial.SerialEncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class WiFiHandlerAnyka extends WiFiHandler {

    /**
     * Set by each takePhoto call to the JPEG path it captured to, so it holds the most recent
     * photo path.
     */
    public String photoFilePath;
    private GestureReconizerHelper gestureReconizerHelper;
    private Context context;
    private String videoFilePath;

    private final Devices devices;
    private SerialEncryptionUtil mSerialEncryptionUtil;
    long lastReceieveCommandTime = 0;
    boolean isAlreadyRotate180Degrees = false;

    /**
     * Static and shared by all handler instances; the constructor replaces it, and setGPUFilter,
     * setMagnification and getIjkVideoView read it without an instance.
     */
    private static IjkVideoView mIjkVideoView;

    public static IjkVideoView getIjkVideoView() {
        return mIjkVideoView;
    }

    /**
     * The fps argument is not used; the superclass receives 0. The command channel is set up and
     * connected here, before initConnection opens the RxTx channel.
     */
    public WiFiHandlerAnyka(final Context context, int fps) {
        super(0);
        this.context = context;

        devices = DevicesHub.open("anyka://rxtxmode=tcp");
        devices.getCMDCommunicator().setAutoReconnect(true,3);
        devices.getCMDCommunicator().setShouldReconnectTimes(-1);
        // Remote photo and record events from the device are forwarded to the matching
        // gxSelectUFOActivity callbacks, so the camera's own buttons drive the app the same way
        // the on-screen controls do.
        devices.getCMDCommunicator().setOnRemoteCMDListener(new CMDCommunicator.OnRemoteCMDListener() {
            @Override
            public void onRemoteTakePhoto() {
                gxSelectUFOActivity activity = (gxSelectUFOActivity) context;
                activity.remoteTakePhotoCallback();
            }

            @Override
            public void onRemoteStartRecord() {
                gxSelectUFOActivity activity = (gxSelectUFOActivity) context;
                activity.remoteStartRecordCallback();
            }

            @Override
            public void onRemoteStopRecord() {
                gxSelectUFOActivity activity = (gxSelectUFOActivity) context;
                activity.remoteStopRecordCallback();
            }
        });

        devices.getCMDCommunicator().connect();

        // The view is only created when the context is the gxSelectUFOActivity. Any earlier static
        // view is removed from R.id.screen first, so repeated construction leaves only one player
        // on screen.
        if (context instanceof gxSelectUFOActivity) {
            if (mIjkVideoView != null) {
                ViewGroup screen = ((Activity) context)
                        .findViewById(R.id.screen);
                screen.removeView(mIjkVideoView);
            }
            mIjkVideoView = new IjkVideoView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewGroup screen = ((Activity) context)
                    .findViewById(R.id.screen);
            // Inserted at child index 2 of the screen container so it sits at that position in the
            // stacking order rather than above every other child.
            screen.addView(mIjkVideoView, 2, params);

        }
    }

    /**
     * Has no effect on the device and reports success.
     */
    @Override
    public boolean modifyWiFiSsid(String newSSID) {
        return true;
    }

    @Override
    public boolean modifyWiFiChannel(int ch) {
        return true;
    }

    /**
     * Connects the RxTx channel and starts a heartbeat of one zero byte with a period of 1000.
     * Returns true whether or not the connection succeeds.
     */
    @Override
    public boolean initConnection() {
        devices.getRxTxCommunicator().connect();
        devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
        devices.getRxTxCommunicator().setAutoReconnect(true,3);
        devices.getRxTxCommunicator().startSendHeartBeatPackage(1000,new byte[]{0});

        return true;
    }

    private String getConnectWifiMac() {
        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() == null) return null;
        return wifiInfo.getBSSID();
    }

    /**
     * Closes only the RxTx channel; the command and video channels are left as they are.
     */
    @Override
    public void closeConnection() {
        devices.getRxTxCommunicator().disconnect();
    }

    /**
     * All view work is posted to the activity's toastHandler, so it runs there rather than on the
     * calling thread. If the context is not a gxSelectUFOActivity, nothing is started, but the
     * method still returns true.
     */
    @Override
    public boolean startVideo(Object o) {
        gxSelectUFOActivity activity = null;
        if (context instanceof gxSelectUFOActivity) {
            activity = (gxSelectUFOActivity) context;
            activity.toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("", "mIjkVideoView VISIBLE");
                    mIjkVideoView.setVisibility(View.VISIBLE);

                    MySharedPreferences sp = new MySharedPreferences(context);
                    // The HD 720 preference selects default quality 1, otherwise 2. The same
                    // preference picks the recording size in startRecord.
                    if (sp.getHD720Preview()) {
                        devices.getVideoCommunicator().setVideoDefaultQuality(1);
                    } else {
                        devices.getVideoCommunicator().setVideoDefaultQuality(2);
                    }
                    mIjkVideoView.setRender(IjkVideoView.RENDER_GL);
                    devices.getVideoCommunicator().setShouldReconnectTimes(-1);
                    devices.getVideoCommunicator().setReadFrameTimeOut(3000);
                    // Playback starts 300 ms after the render and channel settings above. It
                    // receives the video channel here and runs with MediaCodec turned off.
                    mIjkVideoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIjkVideoView.setVideoCommunicator(devices.getVideoCommunicator());
                            mIjkVideoView.setUsingMediaCodec(false);
                            mIjkVideoView.start();
                        }
                    }, 300);

                    // The gesture helper is built once and then reused across later startVideo
                    // calls. It is only built when the activity's static context is set.
                    if (gestureReconizerHelper == null && gxSelectUFOActivity.context != null) {
                        gestureReconizerHelper = new GestureReconizerHelper((Activity) gxSelectUFOActivity.context, new GestureReconizerHelper.ReconizeResultCallback() {
                            @Override
                            public void photo() {
                                if (gxSelectUFOActivity.imgBtnPhoto != null) {
                                    new android.os.Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            gxSelectUFOActivity.imgBtnPhoto.setImageResource(R.drawable.cameraen);
                                            gxSelectUFOActivity.imgBtnPhoto.performClick();
                                            gxSelectUFOActivity.imgBtnPhoto.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    gxSelectUFOActivity.imgBtnPhoto.setImageResource(R.drawable.cameradis);
                                                }
                                            }, 500);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void video() {
                                if (gxSelectUFOActivity.imgBtnPhoto != null) {
                                    new android.os.Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            gxSelectUFOActivity gx = (gxSelectUFOActivity) context;
                                            if (!gxSelectUFOActivity.rec_fg) {
                                                gx.remoteStartRecordCallback();
                                            } else {
                                                gx.remoteStopRecordCallback();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (gestureReconizerHelper != null) {
                        // The render hands back frames as 426 by 240 buffers. The callback's
                        // return value goes back to the render: 50 while gestures are off and 20
                        // after a frame was processed.
                        mIjkVideoView.setOnFrameByteBufferCallBack(new MultiFunctionRender.OnFrameBufferCallback() {
                            @Override
                            public int onFrameBuffer(ByteBuffer byteBuffer) {
                                if (!gxSelectUFOActivity.isOpenGesture)
                                    return 50;
                                // An ARGB_8888 bitmap of 426 by 240 takes 426 × 240 × 4 = 408,960
                                // bytes, and copyPixelsFromBuffer reads that many bytes from the
                                // buffer.
                                Bitmap bitmap = Bitmap.createBitmap(426, 240, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(byteBuffer);
                                Matrix matrix = new Matrix();
                                matrix.postScale(-1, 1); //水平翻转
                                // Mirroring x and then rotating by 180 degrees maps (x, y) to (x,
                                // −y), so the bitmap passed to the gesture helper is the frame
                                // flipped vertically.
                                matrix.postRotate(-180);
                                Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, 426, 240, matrix, true);
                                gestureReconizerHelper.process(context, createBitmap);
                                return 20;
                            }
                        }, 426, 240);
                    }
                }
            });
        }
        // Sends FALSE to the activity's background-visibility handler with no delay, once the
        // playback setup has been queued.
        if (this.context instanceof gxSelectUFOActivity) {
            Message message = Message.obtain();
            message.obj = Boolean.FALSE;
            ((gxSelectUFOActivity) this.context).setBackgroundVisiableHandler.sendMessageDelayed(message, 0);
        }
        return true;
    }

    /**
     * Stops playback, releases the player with true, and stops background play in that order. It
     * does not check whether the static view is null.
     */
    @Override
    public void stopVideo(Object o) {
        mIjkVideoView.stopPlayback();
        mIjkVideoView.release(true);
        mIjkVideoView.stopBackgroundPlay();
    }

    /**
     * The argument is not used. Each call replaces the field with a fresh SerialEncryptionUtil.
     */
    @Override
    public void initSendControlData(Object context) {
        mSerialEncryptionUtil = new SerialEncryptionUtil();
    }

    @Override
    public void sendControlData(final byte[] dataIn) {
        if (dataIn == null) {
            return;
        }
        devices.getRxTxCommunicator().send(dataIn);
        // the same data also goes out as a UDP datagram to the device
        try (DatagramSocket socket = new DatagramSocket()) {
             // The target host comes from the device.host system property when it is set,
             // otherwise from getIPAddress. A new socket is opened for each call and closed by the
             // try-with-resources.
             InetAddress address = InetAddress.getByName(System.getProperty("device.host", getIPAddress()));
             DatagramPacket datagramPacket = new DatagramPacket(dataIn, dataIn.length, address,50000);
            // Socket, lookup and send failures are only printed, so the caller never learns that
            // the datagram was lost. The RxTx send above has already happened by then.
            socket.send(datagramPacket);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fixed address used as the default UDP target in sendControlData.
     */
    public String getIPAddress() {
        return "192.168.0.1";
    }

    @Override
    public boolean takePhoto(Object context, String path) {

        photoFilePath = Utilities.getRandomPhotoFilePath();
        // replace swaps every "png" in the path, not only the extension, so "IMG_1.png" becomes
        // "IMG_1.jpg". The capture is taken at 1280 by 720.
        photoFilePath = photoFilePath.replace("png", "jpg");
        if (mIjkVideoView != null) {
            mIjkVideoView.capture(photoFilePath, 1280, 720);  //拍照接口
            final String photoPath = photoFilePath;
            // The media scan waits 800 ms so that the capture has time to write the file first.
            // takePhoto returns true even when there is no view and nothing is captured.
            mIjkVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaScan(photoPath);
                }
            }, 800);
        }
        return true;
    }

    /**
     * Asks the media scanner to index the file so it appears in the gallery; the completion
     * callback only logs the resulting URI.
     */
    private void mediaScan(String path) {
        File file = new File(path);
        // 通知相册更新
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path
                                + " was scanned seccessfully: " + uri);
                    }
                });
    }

    @Override
    public void startRecord(Object context) {

        // Every "avi" in the random path becomes "mp4", and the path is kept in the field that the
        // onFinish scan reads.
        videoFilePath = Utilities.getRandomVideoFilePath();
        videoFilePath = videoFilePath.replace("avi", "mp4");
        MySharedPreferences sp = new MySharedPreferences(this.context);

        if (mIjkVideoView != null) {
            // With the HD 720 preference set, the recording is 1280 by 720 at 5 × 1024 × 1024 =
            // 5,242,880. Otherwise it is 640 by 480 at 2 × 1024 × 1024 = 2,097,152. Either encoder
            // error path calls stopRecord.
            if (sp.getHD720Preview()) {
                mIjkVideoView.startRecord(1280, 720, 5 * 1024 * 1024, videoFilePath, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                    @Override
                    public void onFinish() {
                        MediaScannerConnection.scanFile(WiFiHandlerAnyka.this.context, new String[]{videoFilePath}, null, null);
                    }

                    @Override
                    public void onEncoderErro(String erroMessage) {
                        stopRecord(null);
                    }

                    @Override
                    public void onEncodingProcessNotFinishErro() {
                        stopRecord(null);
                    }
                });
            } else {
                mIjkVideoView.startRecord(640, 480, 2 * 1024 * 1024, videoFilePath, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                    @Override
                    public void onFinish() {
                        MediaScannerConnection.scanFile(WiFiHandlerAnyka.this.context, new String[]{videoFilePath}, null, null);
                    }

                    @Override
                    public void onEncoderErro(String erroMessage) {
                        stopRecord(null);
                    }

                    @Override
                    public void onEncodingProcessNotFinishErro() {
                        stopRecord(null);
                    }
                });
            }
        }
    }

    @Override
    public void stopRecord(Object context) {
        if (mIjkVideoView != null) {
            mIjkVideoView.stopRecord();
        }
    }

    /**
     * Recording on the device's SD card is a remote command; it does not use the phone-side
     * recorder in startRecord.
     */
    @Override
    public void startSDRecord() {
        devices.getCMDCommunicator().remoteStartRecord(false,3,null);
    }

    @Override
    public void stopSDRecord() {
        devices.getCMDCommunicator().remoteStopRecord(false,3,null);
    }

    /**
     * A fixed value; the fps passed to the constructor is not consulted.
     */
    @Override
    public int getFPS() {
        return 25;
    }

    public static void setGPUFilter(GPUImageFilter filter) {
        if (mIjkVideoView != null) {
            mIjkVideoView.setGPUFilter(filter);
        }
    }

    public static void setMagnification(double f) {
        if (mIjkVideoView != null) {
            mIjkVideoView.setMagnification(f);
        }
    }

    /**
     * Always returns false; the SD recording state is not queried.
     */
    @Override
    public boolean isRecordingSD() {
        return false;
    }

    @Override
    public boolean SDshot() {
        devices.getCMDCommunicator().remoteTakePhoto(false,3,null);
        return true;
    }

    /**
     * Requests the SD-card status and waits up to 500 ms for the reply. It then reads the
     * communicator's SDCardState field: a value of 1 returns 2, anything else, including no reply
     * in time, returns 0.
     */
    @Override
    public int getSDState() {
        final CountDownLatch cl = new CountDownLatch(1);
        final int[] rtn = new int[4];

        devices.getCMDCommunicator().getRemoteSDCardStatus(true, 3, new CMDCommunicator.OnExecuteCMDResult() {
            @Override
            public void onResult(int httpCode, String response) {
                cl.countDown();
            }
        });
        try {
            cl.await(500,TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (devices.getCMDCommunicator().SDCardState == 1) {
            rtn[0] = 2;
        }
        return rtn[0];
    }

    /**
     * The rec argument is ignored; only the VR split mode is passed to the view, and only if one
     * exists.
     */
    @Override
    public void twoScreen(boolean vrMode, boolean rec) {

        if (mIjkVideoView != null) {
            mIjkVideoView.setVRMode(vrMode);
        }
    }

    /**
     * Tracks the rotation last requested, so the first rotateScreen sends true and the next sends
     * false.
     */
    private boolean isReversal = false;

    @Override
    public void rotateScreen() {
        isReversal = !isReversal;
        devices.getCMDCommunicator().rotateVideo(false,3,isReversal,null);

    }
}
