/*
 * Connects to an XR872 device over Wi-Fi and drives the gxSelectUFOActivity screen: it shows live
 * video, sends control packets and reacts to status packets from the device. The constructor opens
 * one devices hub, connects its command channel and puts a shared static IjkVideoView into the
 * screen layout. initConnection installs the status-packet parser. startVideo then configures
 * playback on the activity's handler, connects the RxTx channel and feeds rendered frames to
 * gesture recognition. Remote photo and record events come in from the command listener, from
 * status-flag changes and from gestures, and all of them end in the same activity callbacks.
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
import android.os.Handler;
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
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;
import com.util.serial.SerialEncryptionUtil;

import java.io.File;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class WiFiHandlerXR872 extends WiFiHandler {
    private final Devices devices;
    private Context context;
    /**
     * Raw battery byte from the last valid status packet. The byte is sign-extended, so 0x80 to
     * 0xFF read as -128 to -1.
     */
    public int battery = 0;

    long lastReceieveCommandTime = 0;
    boolean isAlreadyRotate180Degrees = false;


    public WiFiHandlerXR872(Context ctx, int currentDeviceType) {
        super(0);
        context = ctx;
        // Every channel used later (command, RxTx and video) comes from this one devices object.
        devices = DevicesHub.open("xr872://");
        devices.getCMDCommunicator().setAutoReconnect(true, 3);
        devices.getCMDCommunicator().setShouldReconnectTimes(-1);
        // These callbacks cast context to gxSelectUFOActivity without a check. They require the
        // handler to be built by that activity, or a ClassCastException is thrown.
        devices.getCMDCommunicator().setOnRemoteCMDListener(new CMDCommunicator.OnRemoteCMDListener() {
            @Override
            public void onRemoteTakePhoto() {
                ((gxSelectUFOActivity) context).remoteTakePhotoCallback();
            }

            @Override
            public void onRemoteStartRecord() {
                ((gxSelectUFOActivity) context).remoteStartRecordCallback();

            }

            @Override
            public void onRemoteStopRecord() {
                ((gxSelectUFOActivity) context).remoteStopRecordCallback();

            }
        });

        // The listener is registered before connect, so it is already in place when the first
        // command can arrive.
        devices.getCMDCommunicator().connect();

        if (ctx instanceof gxSelectUFOActivity) {
            // The view is static, so a view from an earlier handler may still be in the layout.
            // Removing it first keeps only one player inside R.id.screen.
            if (mIjkVideoView != null) {
                ((ViewGroup) ((Activity) ctx).findViewById(R.id.screen)).removeView(mIjkVideoView);
            }

            mIjkVideoView = new IjkVideoView(ctx);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((ViewGroup) ((Activity) ctx).findViewById(R.id.screen)).addView(mIjkVideoView, 2, lp);


        }

    }

    /**
     * Static, so it is shared across handler instances and reachable from the static setters
     * below. Each new handler replaces it.
     */
    private static IjkVideoView mIjkVideoView;

    public static IjkVideoView getIjkVideoView() {
        return mIjkVideoView;
    }

    /**
     * XORs every byte from indexpStart to indexpLast inclusive, with the first byte as the seed.
     * For example, 0x3E, 0x10, 0x01 gives 0x3E^0x10 = 0x2E, then ^0x01 = 0x2F. If start is greater
     * than last, it returns 0.
     */
    public byte getCheckSum(byte[] packet, int indexpStart, int indexpLast) {
        byte result = 0;
        for (int i = indexpStart; i <= indexpLast; i++) {
            if (i == indexpStart) {
                result = packet[i];
            } else {
                result ^= packet[i];
            }
        }
        return result;
    }

    @Override
    public boolean initConnection() {

        // Only the parser is installed here and the method always returns true. The RxTx channel
        // is connected later, in startVideo.
        devices.getRxTxCommunicator().setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
            @Override
            public void onReceive(byte[] packet) {
                // status packet: 'f' '>' battery .. .. flags xor-checksum(1..5) 0x99
                if (packet != null && packet.length == 8 && packet[0] == 'f' && packet[1] == '>' && getCheckSum(packet, 1, 5) == packet[6] && packet[7] == (byte) 0x99) {

                    battery = packet[2];
                    // Bit 0 of the flags fires a photo only on a 0-to-1 change. Flags 0x01
                    // arriving twice in a row takes one photo, not two.
                    int nowTakePhotoValue = packet[5] & 1;
                    if (nowTakePhotoValue != lastTakePhotoValue) {
                        if (nowTakePhotoValue == 1) {
                            ((gxSelectUFOActivity) context).remoteTakePhotoCallback();
                        }
                    }
                    // Bit 1 is the record state, and any change fires start or stop. For example,
                    // flags 0x02 gives (0x02&2)>>1 = 1, which starts recording if the previous
                    // value was 0. Both last values begin at 0, so a first packet with bit 1 clear
                    // fires nothing.
                    int nowRecordValue = (packet[5] & 2) >> 1;
                    if (nowRecordValue != lastRecordValue) {
                        if (nowRecordValue == 0) {
                            ((gxSelectUFOActivity) context).remoteStopRecordCallback();
                        } else {
                            ((gxSelectUFOActivity) context).remoteStartRecordCallback();
                        }
                    }
                    // The last values are updated only for packets that passed validation, so
                    // corrupt packets cannot cause false edges.
                    lastTakePhotoValue = nowTakePhotoValue;
                    lastRecordValue = nowRecordValue;
                }
            }
        });
        return true;
    }

    private int lastTakePhotoValue;
    private int lastRecordValue;


    /**
     * Returns the BSSID of the current Wi-Fi connection, or null when no access point is
     * associated.
     */
    private String getConnectWifiMac() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() == null) {
            return null;
        } else {
            return wifiInfo.getBSSID();
        }

    }

    @Override
    public boolean startVideo(Object object) {
        if (context instanceof gxSelectUFOActivity) {
            gxSelectUFOActivity activity = ((gxSelectUFOActivity) context);
            // The whole setup is posted, so startVideo returns before playback has actually begun.
            activity.toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("", "mIjkVideoView VISIBLE");
                    mIjkVideoView.setVisibility(View.VISIBLE);

                    MySharedPreferences mSharedPreferences = new MySharedPreferences(context);
                    // The HD720 preview preference selects default quality 1, otherwise 2.
                    if (mSharedPreferences.getHD720Preview()) {
                        devices.getVideoCommunicator().setVideoDefaultQuality(1);
                    } else {
                        devices.getVideoCommunicator().setVideoDefaultQuality(2);
                    }
                    mIjkVideoView.setRender(IjkVideoView.RENDER_GL);

                    devices.getVideoCommunicator().setShouldReconnectTimes(-1);
                    devices.getVideoCommunicator().setReadFrameTimeOut(3000);
                    mIjkVideoView.setVideoCommunicator(devices.getVideoCommunicator());


                    mIjkVideoView.setUsingMediaCodec(false);


                    mIjkVideoView.setBeforeDrawCallBack(new MultiFunctionRender.BeforeDrawCallback() {
                        @Override
                        public int beforeDrawFrame() {
                            // Checked before every draw. Frames 600 high get a second
                            // magnification factor of 1.333, about 4/3.
                            if (mIjkVideoView.getmVideoHeight() == 600) {
                                mIjkVideoView.setMagnification(1, 1.333f);
                            }
                            return 0;
                        }
                    });
                    mIjkVideoView.start();
                    // The RxTx link is connected only once playback starts. Status packets, and so
                    // the initConnection parser, start flowing from this point.
                    devices.getRxTxCommunicator().connect();
                    devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
                    devices.getRxTxCommunicator().setAutoReconnect(true,3);

                    // The helper is built once per handler, and only when the activity's static
                    // context is set.
                    if (gestureReconizerHelper == null && gxSelectUFOActivity.context!=null) {
                        gestureReconizerHelper = new GestureReconizerHelper((Activity) gxSelectUFOActivity.context, new GestureReconizerHelper.ReconizeResultCallback() {
                            @Override
                            public void photo() {
                                if (gxSelectUFOActivity.imgBtnPhoto != null) {

                                    // Posted to the main looper because the button's image and
                                    // click must run on the UI thread.
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                                // Shows the enabled icon, clicks the photo button,
                                                // then puts back the disabled icon after 500 ms.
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

                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                                // Toggles recording according to the activity's
                                                // rec_fg flag.
                                                if (!gxSelectUFOActivity.rec_fg) {
                                                    ((gxSelectUFOActivity) context).remoteStartRecordCallback();
                                                } else {
                                                    ((gxSelectUFOActivity) context).remoteStopRecordCallback();
                                                }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (gestureReconizerHelper != null) {
                        mIjkVideoView.setOnFrameByteBufferCallBack(new MultiFunctionRender.OnFrameBufferCallback() {
                            @Override
                            public int onFrameBuffer(ByteBuffer byteBuffer) {
                                if (gxSelectUFOActivity.isOpenGesture == false) {
                                    return 50;
                                }
                                // The buffer must hold at least 426 × 240 × 4 = 408,960 bytes,
                                // matching the size registered below. copyPixelsFromBuffer throws
                                // if it holds less.
                                Bitmap bitmap = Bitmap.createBitmap(426, 240, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(byteBuffer);
                                // 创建操作图片用的matrix对象
                                Matrix matrix = new Matrix();
                                // 执行图片的缩放
                                matrix.postScale(-1, 1);   //镜像水平翻转 水平翻转
                                // Scale(-1, 1) followed by a 180-degree rotation is a vertical
                                // flip: (x, y) becomes (-x, y), then (x, -y). Width and height
                                // stay 426 × 240.
                                matrix.postRotate(-180);
                                // Two bitmaps are allocated for every processed frame while
                                // gestures are on.
                                Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, 426, 240, matrix, true);

                                gestureReconizerHelper.process(context, bm);

                                return 20;
                            }
                        }, 426, 240);
                    }

                }
            });


        }
        // A zero delay still only queues the message, so the activity handles Boolean.FALSE after
        // startVideo returns.
        if (context instanceof gxSelectUFOActivity) {
            Message msg = Message.obtain();
            msg.obj = Boolean.FALSE;
            ((gxSelectUFOActivity) context).setBackgroundVisiableHandler.sendMessageDelayed(msg, 0);

        }
        return true;
    }

    @Override
    public void stopVideo(Object object) {

        // Unlike the other view methods, this one has no null check. It may only be called after a
        // gxSelectUFOActivity-built constructor has created the view.
        mIjkVideoView.stopPlayback();
        mIjkVideoView.release(true);
        mIjkVideoView.stopBackgroundPlay();
    }

    @Override
    public void initSendControlData(Object object) {

    }

    @Override
    public void sendControlData(byte[] packet) {

        // Null packets are ignored. Any other packet goes out unchanged, with no framing or
        // checksum added here.
        if (packet == null) {
            return;
        }



        devices.getRxTxCommunicator().send(packet);



    }


    /**
     * A fixed value that does not depend on the actual stream.
     */
    public int getFPS() {
        return 20;
    }


    @Override
    public void closeConnection() {
        // Closes the command and RxTx channels only. The video channel is stopped through
        // stopVideo.
        devices.getCMDCommunicator().disconnect();
        devices.getRxTxCommunicator().disconnect();
    }

    @Override
    public boolean takePhoto(Object object, String file_name) {
        photoFilePath = Utilities.getRandomPhotoFilePath();
        // replace changes every "png" in the path, not just the extension. For example, "a.png"
        // becomes "a.jpg".
        photoFilePath = photoFilePath.replace("png", "jpg");
        if (mIjkVideoView != null) {
            // Captured at 1920 × 1080. The method returns true even when there is no view and
            // nothing is captured.
            mIjkVideoView.capture(photoFilePath, 1920, 1080);

            // A final local copy is needed because a later takePhoto may overwrite photoFilePath
            // before the 800 ms scan runs.
            final String photoPath = photoFilePath;
            mIjkVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaScan(photoPath);
                }
            }, 800);
        }

        return true;
    }

    public String photoFilePath;

    private void mediaScan(String filePath) {
        File file = new File(filePath);
        // Registers the file with the media store. The completion callback only logs.
        MediaScannerConnection.scanFile(context, new
                String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.v("MediaScanWork", "file " + path + " was scanned seccessfully: " + uri);
            }
        });
    }

    @Override
    public boolean isRecordingSD() {
        // This path has no SD-card recording, so the SD start and stop methods do nothing.
        return false;
    }

    @Override
    public void startSDRecord() {

    }

    @Override
    public void stopSDRecord() {

    }

    private String videoFilePath;

    @Override
    public void startRecord(Object object) {

        videoFilePath = Utilities.getRandomVideoFilePath();

        // Same whole-string replacement as for photos, so "avi" becomes "mp4" wherever it appears.
        videoFilePath = videoFilePath.replace("avi", "mp4");

        if(mIjkVideoView != null) {
            // Records at 1920 × 1080. The third argument, 5242880, equals 5 × 1024 × 1024.
            mIjkVideoView.startRecord(1920, 1080, 5242880, videoFilePath, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                @Override
                public void onFinish() {
                    MediaScannerConnection.scanFile(context, new String[]{videoFilePath}, null, null);
                }

                @Override
                public void onEncoderErro(String s) {
                    // Both encoder error callbacks end the recording through stopRecord.
                    stopRecord(null);
                }

                @Override
                public void onEncodingProcessNotFinishErro() {
                    stopRecord(null);
                }
            });
        }
    }

    @Override
    public void stopRecord(Object object) {

        if (mIjkVideoView != null) {
            mIjkVideoView.stopRecord();
        }


    }

    /**
     * Static, so it can be called without a handler instance. The call is ignored until a view
     * exists.
     */
    public static void setGPUFilter(GPUImageFilter mFilter) {

        if (mIjkVideoView != null) {
            mIjkVideoView.setGPUFilter(mFilter);
        }


    }

    public static void setMagnification(double magnification) {

        if (mIjkVideoView != null) {
            mIjkVideoView.setMagnification(magnification);
        }


    }

    /**
     * A fixed address that is never read from the network.
     */
    public String getIPAddress() {
        return "192.168.28.1";
    }

    @Override
    public boolean modifyWiFiSsid(String ssid) {
        // Does nothing and always reports success, as does modifyWiFiChannel.
        return true;
    }

    @Override
    public boolean modifyWiFiChannel(int targetChannel) {
        return true;
    }

    @Override
    public void twoScreen(boolean isOpen, boolean isEightPointer) {

        if (mIjkVideoView != null) {
            // Only isOpen is used; isEightPointer is ignored.
            mIjkVideoView.setVRMode(isOpen);
        }

    }

    private boolean isReversal = false;

    @Override
    public void rotateScreen() {
        // Toggles on each call, so the first call sends true and the second sends false. The other
        // arguments are always false, 3 and null.
        isReversal = !isReversal;
        devices.getCMDCommunicator().rotateVideo(false, 3, isReversal, null);
    }

    /**
     * Created lazily inside startVideo's posted setup.
     */
    private GestureReconizerHelper gestureReconizerHelper;

    private SerialEncryptionUtil mSerialEncryptionUtil;
}
