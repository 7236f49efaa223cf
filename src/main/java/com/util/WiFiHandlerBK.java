package com.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bwin.airtoplay.Utilities;
import com.cxcar.MySharedPreferences;
import com.cxcar.gxSelectUFOActivity;
import com.flt_w10.R;
import com.velnorel.bkdevices.BKVideoCommunicator;
import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.util.language.StringsFollowLanguage;
import com.util.serial.SerialEncryptionUtil;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

public class WiFiHandlerBK extends WiFiHandler {

    /**
     * The int argument is unused. The remote listener casts context to gxSelectUFOActivity without
     * checking it, so remote commands assume that activity. The listener is set before connect()
     * so commands arriving right after connecting have a receiver.
     */
    public WiFiHandlerBK(Context c,int i) {
        super(0);
        this.context = c;

        devices = DevicesHub.open("bk://");
        devices.getCMDCommunicator().setAutoReconnect(true, 3);
        // A negative count keeps reconnecting for as long as the channel is open, not just a fixed
        // number of tries.
        devices.getCMDCommunicator().setShouldReconnectTimes(-1);    // 设置尝试重连, -1表示始终尝试重连
        devices.getCMDCommunicator().setOnRemoteCMDListener(new CMDCommunicator.OnRemoteCMDListener() {
            @Override
            public void onRemoteTakePhoto() {
                ((gxSelectUFOActivity)context).remoteTakePhotoCallback();
                Log.e("aaaaa","onRemoteTakePhoto: ");
            }

            @Override
            public void onRemoteStartRecord() {
                ((gxSelectUFOActivity)context).remoteStartRecordCallback();
            }

            @Override
            public void onRemoteStopRecord() {
                ((gxSelectUFOActivity)context).remoteStopRecordCallback();
            }
        });
        devices.getCMDCommunicator().connect();
        // The view is only created for gxSelectUFOActivity. A view left by an earlier instance is
        // removed first, since the field is static and adding a new one would otherwise stack two
        // players in the layout.
        if (c instanceof gxSelectUFOActivity) {
            if(null != mIjkVideoView){
                ViewGroup viewGroup = ((Activity)c).findViewById(R.id.screen);
                viewGroup.removeView(mIjkVideoView);
            }
            mIjkVideoView = new IjkVideoView(c);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewGroup viewGroup = ((Activity)c).findViewById(R.id.screen);
            // Index 2 places the player among the layout's existing children. ViewGroup.addView
            // throws if the screen has fewer than two children.
            viewGroup.addView(mIjkVideoView, 2, lp);
        }


    }

    long lastReceieveCommandTime = 0;
    boolean isAlreadyRotate180Degrees = false;
    private Context context;

    private SerialEncryptionUtil mSerialEncryptionUtil;
    private final Devices devices;
    /**
     * Static so setGPUFilter, setMagnification and getIjkVideoView can reach the current player
     * without an instance.
     */
    private static IjkVideoView mIjkVideoView;
    private boolean isReversal;

    /**
     * Returns null until a constructor has run with a gxSelectUFOActivity context.
     */
    public static IjkVideoView getIjkVideoView() {
        return mIjkVideoView;
    }

    @Override
    public void initSendControlData(Object cls) {

    }

    /**
     * Connects first and then sets reconnection for the RxTx channel used by sendControlData.
     * Always reports true without waiting for the link.
     */
    @Override
    public boolean initConnection() {
        devices.getRxTxCommunicator().connect();
        devices.getRxTxCommunicator().setShouldReconnectTimes(-1); // 设置尝试重连, -1表示始终尝试重连
        devices.getRxTxCommunicator().setAutoReconnect(true, 3); // 断开连接时, 自动重新连接
        return true;
    }

    @Override
    public void closeConnection() {
        // Disconnects both channels. The video player is not touched here, so stopVideo is a
        // separate step.
        devices.getCMDCommunicator().disconnect();
        devices.getRxTxCommunicator().disconnect();
    }

    private String getConnectWifiMac() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo.getBSSID() == null) {
            return null;
        }
        return wifiInfo.getBSSID();
    }

    /**
     * All setup is posted to the activity's toastHandler, so this returns true at once, before
     * playback starts, and also returns true when the context is not gxSelectUFOActivity.
     */
    @Override
    public boolean startVideo(Object cls) {
        if (context instanceof gxSelectUFOActivity) {
            ((gxSelectUFOActivity)context).toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("", "mIjkVideoView VISIBLE" );
                    mIjkVideoView.setVisibility(View.VISIBLE);

                    // Quality 1 is chosen when the HD720 preview preference is on, otherwise 2.
                    if (new MySharedPreferences(context).getHD720Preview()) {
                        devices.getVideoCommunicator().setVideoDefaultQuality(1);
                    } else {
                        devices.getVideoCommunicator().setVideoDefaultQuality(2);
                    }

                    mIjkVideoView.setRender(IjkVideoView.RENDER_GL);
                    devices.getVideoCommunicator().setShouldReconnectTimes(-1); // 设置自动重连, 如果连接失败, -1表示始终尝试重连
                    devices.getVideoCommunicator().setReadFrameTimeOut(3000);
                    ((BKVideoCommunicator)devices.getVideoCommunicator()).setGetMacStringUtilReceived(true,true);
                    mIjkVideoView.setVideoCommunicator(devices.getVideoCommunicator());
                    mIjkVideoView.setUsingMediaCodec(false);
                    // Once the player is prepared, a message carrying Boolean.FALSE goes with no
                    // delay to the activity's background handler.
                    mIjkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(IMediaPlayer iMediaPlayer) {
                            if(context instanceof gxSelectUFOActivity){
                                Message msg = Message.obtain();
                                msg.obj = Boolean.FALSE;
                                ((gxSelectUFOActivity)context).setBackgroundVisiableHandler.sendMessageDelayed(msg, 0);
                            }
                        }
                    });
                    mIjkVideoView.start();
                    ((BKVideoCommunicator)devices.getVideoCommunicator()).judgeErrorFrame(true, 7, 70*1024, new BKVideoCommunicator.JudgeErrorFrameCallback() {
                        @Override
                        public void frameError(final boolean need) {
                            ((gxSelectUFOActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Nothing is shown when the check reports false.
                                    if(need){
                                        // Uses a custom white-on-black TextView, centred, as the
                                        // toast body in place of the default toast look.
                                        final Toast toast = new Toast(context.getApplicationContext());
                                        TextView tx = new TextView(context.getApplicationContext());
                                        tx.setTextColor(Color.WHITE);
                                        tx.setText(StringsFollowLanguage.getString(R.string.there_are_problems_with_system_compatibility_please_try_to_restart_the_drone));
                                        tx.setBackgroundColor(Color.BLACK);
                                        tx.setPadding(50, 30, 50, 30);
                                        tx.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.setView(tx);
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

        return true;
    }

    /**
     * No null check, so this requires the constructor to have created the view. Playback is
     * stopped before the player is released.
     */
    @Override
    public void stopVideo(Object cls) {
        mIjkVideoView.stopPlayback();
        mIjkVideoView.release(true);
        mIjkVideoView.stopBackgroundPlay();
    }

    @Override
    public void sendControlData(byte[] sendBytes) {
        // A null buffer is dropped silently. Otherwise the bytes go over the RxTx channel opened
        // by initConnection.
        if (sendBytes == null) return;
        devices.getRxTxCommunicator().send(sendBytes);
    }

    public String photoFilePath;
    @Override
    public boolean takePhoto(Object cls, String file_path) {
        photoFilePath = Utilities.getRandomPhotoFilePath();
        photoFilePath = photoFilePath.replace("png","jpg");
        if(mIjkVideoView != null) {
            mIjkVideoView.capture(photoFilePath, 640, 480);
            // A final copy is taken so the delayed scan uses this call's path even if another
            // photo changes photoFilePath first.
            final String photoPath = photoFilePath;
            // The scan runs 800 ms after capture() rather than straight away, so the file is
            // scanned after capture has had that time to write it.
            mIjkVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaScan(photoPath);
                }
            },800);
        }

        return true;
    }

    /**
     * Registers the file with the system media scanner so it shows in galleries. The result is
     * only logged.
     */
    private void mediaScan(String filePath) {
        File file = new File(filePath);
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path
                                + " was scanned seccessfully: " + uri);
                    }
                });
    }

    private String videoFilePath;
    @Override
    public void startRecord(Object cls) {
        // Random path with every "avi" turned into "mp4". The recording is 640x480 at 1024*1024*2
        // = 2,097,152 bit/s.
        videoFilePath = Utilities.getRandomVideoFilePath();
        videoFilePath = videoFilePath.replace("avi","mp4");
        if(mIjkVideoView != null )
        mIjkVideoView.startRecord(640, 480, 1024 * 1024 * 2,/*bitrate*/ videoFilePath, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
            @Override
            public void onEncoderErro(String s) {
                // Both encoder error callbacks end the recording through stopRecord, which skips
                // the call when there is no view.
                stopRecord(null);
            }

            @Override
            public void onFinish() {
                // The finished file is scanned using the path in videoFilePath when encoding ends.
                MediaScannerConnection.scanFile(context,new String[]{videoFilePath},null,null);
            }

            @Override
            public void onEncodingProcessNotFinishErro() {
                stopRecord(null);
            }
        });
    }

    @Override
    public void stopRecord(Object cls) {
        if(mIjkVideoView != null )
        mIjkVideoView.stopRecord();
    }

    /**
     * Recording to an SD card is not supported here. Start and stop do nothing.
     */
    @Override
    public boolean isRecordingSD() {
        return false;
    }

    @Override
    public void startSDRecord() {

    }

    @Override
    public void stopSDRecord() {

    }

    @Override
    public int getFPS() {
        // A fixed rate, not measured from the stream.
        return 20;
    }

    /**
     * Both static setters do nothing while no view exists.
     */
    public static void setGPUFilter(GPUImageFilter filter){
        if(mIjkVideoView != null)
        mIjkVideoView.setGPUFilter(filter);
    }

    public static void setMagnification(double magnification) {

        if(mIjkVideoView != null)
        mIjkVideoView.setMagnification(magnification);
    }

    @Override
    public void twoScreen(boolean vrMode, boolean rec) {
        if(mIjkVideoView != null)
        mIjkVideoView.setVRMode(vrMode);

    }

    /**
     * Flips the stored flag and sends the new state, so the first call sends true because the flag
     * starts false.
     */
    @Override
    public void rotateScreen() {
        isReversal = !isReversal;
        devices.getCMDCommunicator().rotateVideo(false, 3, isReversal, null);
    }


    /**
     * Returns a fixed string, not read from the current connection.
     */
    public String getIPAddress() {
        return "192.168.18.1";
    }

    @Override
    public boolean modifyWiFiChannel(int index){
        return true;
    }

    @Override
    public boolean modifyWiFiSsid(String newSsid){
        return true;
    }
}
