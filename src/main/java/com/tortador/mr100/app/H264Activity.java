/*
 * Shows a live H.264 video preview from a Wi-Fi camera and runs the start-up exchange of commands
 * that comes before it. Lifecycle callbacks keep the static activityState current. The first
 * window-focus gain after onResume starts an InitThread, which waits for a socket and for focus,
 * then either asks for camera parameters or posts PREVIEW_ON. Device replies reach upData as plain
 * strings or JSON and are turned into TachHandler messages on the main thread. From parameters,
 * the handler chains to the date/time set, then resolution, then previewHelper.previewStart. The
 * instance, handler, codec and state are static, so they are shared with whichever instance was
 * created last.
 */
package com.tortador.mr100.app;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortador.mr100.TachApplication;
import com.tortador.mr100.contants.Config;
import com.tortador.mr100.contants.Constants;
import com.tortador.mr100.control.ClientController;
import com.tortador.mr100.control.TachControl;
import com.tortador.mr100.control.WifiHandle;
import com.tortador.mr100.jni.Live555Handler;
import com.tortador.mr100.model.CameraInfo;
import com.tortador.mr100.util.JsonUtil;
import com.tortador.mr100.util.Log;
import com.tortador.mr100.util.WakeLockUtil;
import com.cxcar.MySharedPreferences2;
import com.cxcar.gxSelectUFOActivity;
import com.flt_w10.R;
import com.gx_Wifi.GXWiFiManager;
import com.util.VideoResolutionRatio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClientController so that TachControl, once setClientController(this) runs in
 * onResume, delivers device replies to upData; onClick is empty.
 */
public class H264Activity extends gxSelectUFOActivity
		implements View.OnClickListener, ClientController {
	private static final String TAG = "H264Activity";

	static {
		// Runs once when the class is initialized, before any instance exists; the codec libraries
		// and the shared C++ runtime are loaded ahead of live555 and almain, and any missing
		// library throws UnsatisfiedLinkError, failing class initialization.
		System.loadLibrary("avutil-55");
		System.loadLibrary("swscale-4");
		System.loadLibrary("swresample-2");
		System.loadLibrary("avcodec-57");
		System.loadLibrary("avformat-57");
		System.loadLibrary("avfilter-6");

		System.loadLibrary("gnustl_shared");
		System.loadLibrary("live555");
		System.loadLibrary("almain");
	}

	protected FrameLayout mainLayout;
	private SurfaceView mSurfaceView;

	private static final int LAYOUT_TOUCH_TIME = 5000;

	/**
	 * The what codes for TachHandler; the codes used as case labels must stay distinct, or the
	 * switch will not compile.
	 */
	private static final int MSG_CONNECT_SUCCESS = 0;
	private static final int MSG_CONNECT_FAIL = 1;
	protected static final int MSG_PLAY_SUCCESS = 2;
	protected static final int MSG_PLAY_FAIL = 3;
	protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_ON = 4;
	protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_ON_FAIL = 5;
	protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_OFF = 6;
	protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_OFF_FAIL = 7;
	protected static final int MSG_CMD_REQ_LED_IND_SET_FAIL = 23;
	protected static final int MSG_CMD_REQ_VID_ENC_STOP = 38;
	protected static final int MSG_CMD_REQ_VID_ENC_STOP_FAIL = 39;
	private static final int SHOW_TOAST = 40;
	protected static final int MSG_CMD_REQ_VID_ENC_CAPTURE = 25;
	private static final int MSG_STOP_RECORD = 48;
	public static final int CHANGE_IMAGE = 8;
	public static final int SET_VIEW_VISIBLE = 9;
	public static final int SET_BACKGROUND_BLACK = 32;
	public static final int BACKGROUND_RESTORE = 33;
	public static final int MSG_TAKE_PICTURE_RESULT = 17;
	public static final int MSG_SHOW_PICTURE_RESULT = 18;
	protected static final int MSG_CMD_REQ_VID_ENC_START = 36;
	protected static final int MSG_CMD_REQ_VID_ENC_START_FAIL = 37;
	private static final int UPDATE_TEXT_VIEW = 19;
	protected static final int MSG_CMD_REQ_SYS_PARAM_GET = 20;
	protected static final int MSG_CMD_REQ_SYS_PARAM_GET_FAIL = 21;
	protected static final int MSG_CMD_REQ_LED_IND_SET = 22;
	protected static final int MSG_TCP_FAIL_RECEIVE = 24;
	private static final int MSG_CMD_IND_SD_STS_UPDATE = 54;
	public static final int UPDATE_RECORD_TIME = 16;
	private static final int MSG_CMD_REQ_DATE_TIME_SET = 51;
	private static final int MSG_CMD_REQ_DATE_TIME_SET_FAIL = 52;
	/**
	 * Lifecycle states kept in activityState; these are a value space separate from the message
	 * codes, so sharing numbers with them is harmless.
	 */
	public static final int ACTIVITY_FOCUS_TRUE = 1;
	public static final int ACTIVITY_FOCUS_FAUSE = 2;
	public static final int ACTIVITY_PAUSE = 3;
	public static final int ACTIVITY_ONRESUME = 0;
	private static final int MSG_LAYOUT_TOUCH = 71;

	private static final int MSG_SURFACEVIEW_ALPHA = 72;
	private static final int MSG_CMD_REQ_ENC_CAPTURE_SET_NUM = 73;
	private static final int MSG_CMD_REQ_ENC_CAPTURE_SET_NUM_FAIL = 80;
	private static final int UPDATA_LOCATION = 67;
	public static final int MSG_IMAGE_ENABLE = 88;
	private static final int SET_IMAGE_CHANGE = 69;
	private static final int MSG_BACEPRESSED = 99;

	/**
	 * Written by onResume, onWindowFocusChanged and onPause, and read by InitThread's loop and by
	 * the MSG_TCP_FAIL_RECEIVE case.
	 */
	public static int activityState = ACTIVITY_ONRESUME;

	private static WifiHandle wifiHandle;

	private TachControl tachControl;

	/**
	 * Points to the most recently created instance; onDestroy clears it only while it still points
	 * to the instance being destroyed.
	 */
	public static H264Activity h264Activity = null;

	/**
	 * Replaced in every onCreate, and created on the main thread, so its messages run on the main
	 * looper; worker threads post through it.
	 */
	private static TachHandler tachHandler;

	public static Context applicationContext;

	private TachApplication tachApp;

	private PreviewHelper previewHelper;

	private int width;

	private int height;
	/**
	 * Static decoder whose being non-null is the whole test in isPreviewing; set by previewStart
	 * and cleared by previewStop.
	 */
	private static MediaCodec mCodec;

	private static int mCount = 0;
	private byte[] spsBuffer = null;
	private byte[] ppsBuffer = null;

	private static final byte[] SPS = { 0x00, 0x00, 0x01, 0x67, 0x4D, 0x00, 0x1F, (byte) 0xE5, 0x40, 0x28, 0x02,
			(byte) 0xD8, (byte) 0x80 };
	private static final byte[] PPS = { 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x31, 0x12 };

	public InitThread initThread;
	private static int TIME_INTERNAL = 30;
	/**
	 * When true, previewStop skips MediaCodec.stop() and only releases the codec, then resets this
	 * flag.
	 */
	boolean isError = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate():");
		super.onCreate(savedInstanceState);
		TachControl.getControl(this).entry();

		h264Activity = this;
		applicationContext = getApplicationContext();

		wifiHandle = WifiHandle.getInstance(this);
		tachApp = TachApplication.getInstance();
		tachApp.addActivity(this);
		tachControl = TachControl.getControl(this);
		tachHandler = new TachHandler();

		// Must run before PreviewHelper is built, because the helper receives mSurfaceView and
		// would otherwise get null.
		initView();
		previewHelper = new PreviewHelper(mSurfaceView, tachHandler);
		tachControl.setContext(this);
	}

	private void initView() {
		mainLayout = findViewById(R.id.main_layout);
		mSurfaceView = findViewById(R.id.surfaceView1);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume():");
		Log.e("sharewc", "onResume()");
		super.onResume();

		activityState = ACTIVITY_ONRESUME;
		WakeLockUtil.acquire(this);
		// Registered on every resume, so replies go to the instance currently in front.
		tachControl.setClientController(this);

		Live555Handler.setPreviewListener(previewHelper);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged:" + hasFocus);
		if (hasFocus) {
			if (activityState == ACTIVITY_ONRESUME) {
				startInitThread();
			}
			activityState = ACTIVITY_FOCUS_TRUE;
		} else {
			activityState = ACTIVITY_FOCUS_FAUSE;
		}
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(TAG, " onConfigurationChanged:" + newConfig.orientation);
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		Log.e("sharewc", "onPause()");
		super.onPause();

		WakeLockUtil.release();
		activityState = ACTIVITY_PAUSE;
		// In portrait the preview and the init thread are left running; only landscape stops them
		// here.
		if (isLandscape()) {
			previewHelper.previewStop();
			Log.e(TAG, "onPause dimissInitDialog");
			dimissInitDialog();

		}

		// Drops any MSG_LAYOUT_TOUCH still delayed from MSG_PLAY_SUCCESS.
		tachHandler.removeMessages(MSG_LAYOUT_TOUCH);
	}

	public void dimissInitDialog() {
		Log.e(TAG, "dimissInitDialog");
		// Stops the thread both ways: clearing the flag ends its loop at the next check, and
		// interrupt breaks a sleep, whose catch returns. Nulling lets startInitThread build a
		// fresh one; calling this when there is no thread does nothing.
		if (initThread != null) {
			Log.e(TAG, "dimissInitDialog stopThread");
			initThread.setTag(false);
			initThread.interrupt();
			initThread = null;
		}
	}

	public void startInitThread() {
		// When there is no connection yet, the thread first fetches camera parameters. That starts
		// the chain SYS_PARAM_GET, date/time set, resolution, then PREVIEW_ON. When already
		// connected, it goes straight to PREVIEW_ON. A thread still running from before is
		// stopped first.
		dimissInitDialog();
		initThread = new InitThread(!tachControl.isConnect());
		initThread.start();

	}

	/**
	 * Reflects only this class's static mCodec; the handler checks previewHelper.isPreviewing()
	 * instead.
	 */
	public static boolean isPreviewing() {
		Log.d(TAG, "mainLayout.getChildCount(): " + "isPreviewing");
		if (mCodec != null) {
			return true;
		} else {
			return false;
		}

	}

	private void previewStart() {

		// Builds the decoder only once; a second call while mCodec is set only logs. Decoded
		// frames go straight to the SurfaceView's surface.
		if (mCodec == null) {
			try {
				Log.e(TAG, "tart");
				mCodec = MediaCodec.createDecoderByType("video/avc");
				mCodec.configure(Constants.Media_Format, mSurfaceView.getHolder().getSurface(), null, 0);
				mCodec.start();
				Log.e(TAG, "支持硬编码");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "不支持硬编码_error:" + e.getMessage());

			}
		} else {
			Log.e(TAG, "tart not null");
		}
	}

	private void previewStop() {
		// Shuts down the native stream before releasing the codec. If stop or release throws, the
		// exception is logged and mCodec stays set.
		if (mCodec != null) {
			Log.d(TAG, "SDL top recording");
			Live555Handler.shutDown();
			MediaCodec mc = mCodec;
			if (mc != null) {
				try {
					mCount = 0;
					if (!isError) {
						mc.stop();
					}
					mCodec.release();
					mCodec = null;
					isError = false;
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "top:" + e.toString());
				}
			}
			Log.d(TAG, "SDL top end");
			// Hides the surface so no stale frame shows; MSG_SURFACEVIEW_ALPHA sets it back to 1.
			mSurfaceView.setAlpha(0);
		}
	}

	@Override
	public void upData(String data) {
		Log.d(TAG, "upData:" + data);
		// Two plain-text notices are matched first; anything else must be JSON with CMD and RESULT
		// given as numeric strings.
		if (data.equals("tcp_fail_receive")) {
			tachHandler.sendEmptyMessage(MSG_TCP_FAIL_RECEIVE);
			return;
		} else if (data.equals("sdcard_update")) {
			tachHandler.sendEmptyMessage(MSG_CMD_IND_SD_STS_UPDATE);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(data);
			int seqCmd = Integer.valueOf(jsonObject.getString("CMD"));
			int seqResult = Integer.valueOf(jsonObject.getString("RESULT"));
			Config.SEQ_CMD[] seqCmds = Config.SEQ_CMD.values();
			// CMD is an ordinal of Config.SEQ_CMD; a value out of range, such as -1 or the enum's
			// size, is logged and dropped without a message.
			if (seqCmd < 0 || seqCmd >= seqCmds.length) {
				Log.d(TAG, "upData: unknown CMD " + seqCmd);
				return;
			}
			Config.SEQ_CMD mCmd = seqCmds[seqCmd];
			// what starts at 0, so a command with no case below is delivered as
			// MSG_CONNECT_SUCCESS, which stops the init thread.
			Message msg = tachHandler.obtainMessage();
			switch (mCmd) {
			case CMD_REQ_VID_ENC_PREVIEW_ON:
				// Example: RESULT "0" gives MSG_CMD_REQ_VID_ENC_PREVIEW_ON (4), while RESULT "2"
				// gives the _FAIL code (5), with arg1 set to 2 below.
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_VID_ENC_PREVIEW_ON : MSG_CMD_REQ_VID_ENC_PREVIEW_ON_FAIL);
				break;
			case CMD_REQ_VID_ENC_PREVIEW_OFF:
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_VID_ENC_PREVIEW_OFF : MSG_CMD_REQ_VID_ENC_PREVIEW_OFF_FAIL);
				break;
			case CMD_REQ_VID_ENC_CAPTURE:
				msg.what = MSG_CMD_REQ_VID_ENC_CAPTURE;
				break;
			case CMD_REQ_VID_ENC_START:
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_VID_ENC_START : MSG_CMD_REQ_VID_ENC_START_FAIL);
				break;
			case CMD_REQ_VID_ENC_STOP:
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_VID_ENC_STOP : MSG_CMD_REQ_VID_ENC_STOP_FAIL);
				break;
			case CMD_REQ_LED_IND_SET:
				msg.what = MSG_CMD_REQ_LED_IND_SET;
				break;
			case CMD_REQ_SYS_PARAM_GET:
				// PARAM is itself a JSON string, and M_CARD, Wifi_Param and Sensor_Param are
				// further JSON strings inside it. A missing key throws JSONException, caught
				// below, so no message is sent.
				String PARAM = jsonObject.getString("PARAM");
				JSONObject param = new JSONObject(PARAM);
				CameraInfo cameraInfo = new CameraInfo();
				cameraInfo.setBrightness(Integer.valueOf(param.getString("M_BHT")));
				cameraInfo.setWhiteBalance(Integer.valueOf(param.getString("M_AWB")));
				cameraInfo.setFlash(Integer.valueOf(param.getString("M_LED_MODE")));
				cameraInfo.setExposure(Integer.valueOf(param.getString("M_AE")));
				cameraInfo.setContrast(Integer.valueOf(param.getString("M_CTS")));
				cameraInfo.setVersion(param.getString("FirmWare"));
				JSONObject M_CARD = new JSONObject(param.getString("M_CARD"));
				// SD-card sizes are filled only when online is 1; otherwise CameraInfo keeps its
				// defaults.
				if (Integer.valueOf(M_CARD.getString("online")) == 1) {
					cameraInfo.setSdcardFreeSpace(Integer.valueOf(M_CARD.getString("freeSpace")));
					cameraInfo.setSdcardUsedSpace(Integer.valueOf(M_CARD.getString("usedSpace")));
					cameraInfo.setSdcardTotalSpace(Integer.valueOf(M_CARD.getString("totalSpace")));
				}
				JSONObject Wifi_Param = new JSONObject(param.getString("Wifi_Param"));
				cameraInfo.setWifiName(Wifi_Param.getString("ssid"));
				cameraInfo.setWifiPassword(Wifi_Param.getString("pass_phrase"));
				JSONObject Sensor_Param = new JSONObject(param.getString("Sensor_Param"));
				cameraInfo.setFlipOrientation(Sensor_Param.getInt("flip"));

				Log.i(TAG, cameraInfo.toString());
				msg.obj = cameraInfo;
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_SYS_PARAM_GET : MSG_CMD_REQ_SYS_PARAM_GET_FAIL);
				break;
			case CMD_REQ_DATE_TIME_SET:
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_DATE_TIME_SET : MSG_CMD_REQ_DATE_TIME_SET_FAIL);
				break;
			case CMD_REQ_ENC_CAPTURE_SET_NUM:
				msg.what = (seqResult == 0 ? MSG_CMD_REQ_ENC_CAPTURE_SET_NUM : MSG_CMD_REQ_ENC_CAPTURE_SET_NUM_FAIL);
				break;
			}
			Log.d(TAG, "seq:" + mCmd.toString() + " " + mCmd.ordinal());
			// The raw RESULT travels in arg1, so a handler case can show it, as the
			// PREVIEW_OFF_FAIL toast does.
			msg.arg1 = seqResult;
			tachHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "upData: JSONException " + e.toString());
		}
	}

	/**
	 * Sends one command on a new thread and posts CONNECT_SUCCESS or CONNECT_FAIL according to
	 * testCmd's boolean; the actual reply still arrives through upData.
	 */
	public void startTcpThread(final int cmd, final int seq) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String sendStr = JsonUtil.creatJson(cmd, seq);
				Log.d(TAG, "sendStr:" + sendStr);
				tachHandler.sendEmptyMessage(tachControl.testCmd(sendStr) ? MSG_CONNECT_SUCCESS : MSG_CONNECT_FAIL);
			}
		}).start();
	}

	/**
	 * The device's reply to this command comes back through upData as CMD_REQ_DATE_TIME_SET, and
	 * the handler continues the chain from there.
	 */
	public void startTcpTimeThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String sendStr = JsonUtil.creatTimeJson(Config.SEQ_CMD.CMD_REQ_DATE_TIME_SET.ordinal());
				Log.d(TAG, "sendStr:" + sendStr);
				tachHandler.sendEmptyMessage(tachControl.testCmd(sendStr) ? MSG_CONNECT_SUCCESS : MSG_CONNECT_FAIL);
			}
		}).start();
	}

	/**
	 * Its mode is fixed at construction: with isInit set, it requests camera parameters; without
	 * it, it posts PREVIEW_ON once.
	 */
	public class InitThread extends Thread {
		private boolean isTag = true;
		private boolean isInit;

		public InitThread(boolean init) {
			this.isInit = init;
		}

		public void setTag(boolean bool) {
			this.isTag = bool;
		}

		@Override
		public void run() {
			// Each pass waits 1 s while the socket is down and 50 ms while the window lacks focus.
			// It then acts; a failed parameter send posts CONNECT_FAIL and is retried on the next
			// pass.
			while (isTag) {
				if (!tachControl.isConnectSocket()) {
					Log.i(TAG, "Thread is alive! isConnectSocket");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						isTag = false;
						return;
					}
					continue;
				}
				Log.i(TAG, "Thread is alive! activityState:" + activityState);
				if (activityState != ACTIVITY_FOCUS_TRUE) {
					Log.i(TAG, "Thread is alive! ACTIVITY_FOCUS_TRUE");
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						isTag = false;
						return;
					}
					continue;
				}
				Log.i(TAG, "Thread is alive!");
				if (isInit) {
					// A seq of -1 is passed to JsonUtil.creatJson for this request.
					String sendStr = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET.ordinal(), -1);
					if (tachControl.testCmd(sendStr)) {
						tachHandler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
						isTag = false;
						continue;
					}
					tachHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
				} else {
					tachHandler.sendEmptyMessage(MSG_CMD_REQ_VID_ENC_PREVIEW_ON);
					isTag = false;
				}
			}
		}
	}

	/**
	 * Created on the main thread, so each case runs on the UI thread; it drives the chain from
	 * parameters to date/time to preview.
	 */
	class TachHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				// Reached both from InitThread after a successful send and from upData for any
				// command without its own case.
				if (initThread != null) {
					initThread.setTag(false);
					initThread.interrupt();
					initThread = null;
				}
				break;

			case MSG_PLAY_SUCCESS:
				tachHandler.removeMessages(MSG_LAYOUT_TOUCH);
				tachHandler.sendEmptyMessageDelayed(MSG_LAYOUT_TOUCH, LAYOUT_TOUCH_TIME);
				break;
			case MSG_PLAY_FAIL:
				Log.d(TAG, "MSG_PLAY_FAIL");
				previewHelper.previewStop();
				Toast.makeText(H264Activity.this, "Check the network setting", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_FAIL:

				break;
			case SHOW_TOAST:
				Toast.makeText(H264Activity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MSG_CMD_REQ_VID_ENC_PREVIEW_ON:
				Log.d(TAG, "MSG_CMD_REQ_VID_ENC_PREVIEW_ON_ tart");
				// Starts the helper's preview, stops any init thread still running, then swaps the
				// background image for the video surface.
				previewHelper.previewStart();
				dimissInitDialog();
				mSurfaceView.setVisibility(View.VISIBLE);
				imgBackground.setVisibility(View.INVISIBLE);
				break;

			case MSG_CMD_REQ_VID_ENC_PREVIEW_OFF:
			case MSG_CMD_REQ_VID_ENC_STOP:
			case MSG_CMD_REQ_LED_IND_SET:
			case MSG_CMD_REQ_VID_ENC_CAPTURE:

				break;

			case MSG_CMD_REQ_VID_ENC_PREVIEW_ON_FAIL:
				break;

			case MSG_CMD_REQ_VID_ENC_PREVIEW_OFF_FAIL:
				Toast.makeText(H264Activity.this, "Close the preview :fail" + msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			case MSG_CMD_REQ_VID_ENC_STOP_FAIL:

				break;
			case CHANGE_IMAGE:
				// obj must be an ImageView and arg1 a drawable resource id.
				ImageView picImageView = (ImageView) msg.obj;
				picImageView.setImageResource(msg.arg1);
				break;
			case MSG_TAKE_PICTURE_RESULT:
			case MSG_SHOW_PICTURE_RESULT:
				break;
			case MSG_CMD_REQ_SYS_PARAM_GET:
				// Camera parameters arrived, with CameraInfo in obj; the date/time send starts the
				// next step while the info is stored app-wide.
				startTcpTimeThread();
				tachApp.setCameraInfo((CameraInfo) msg.obj);
				Log.d(TAG, tachApp.getCameraInfo().toString());
				break;
			case MSG_CMD_REQ_SYS_PARAM_GET_FAIL:
				break;
			case MSG_CMD_REQ_DATE_TIME_SET:
				// Apply the saved resolution, then turn the preview on
				new Thread() {
					@Override
					public void run() {
						VideoResolutionRatio videoResolutionRatio = MySharedPreferences2.getInstance()
								.getVideoResolutionRatio();
						GXWiFiManager.getInstance().getWiFiHandler().setResolutionRatio(videoResolutionRatio);
					}
				}.start();

				// PREVIEW_ON is posted 700 ms later rather than after the resolution thread ends;
				// nothing joins that thread.
				tachHandler.sendEmptyMessageDelayed(MSG_CMD_REQ_VID_ENC_PREVIEW_ON, 700);
				break;
			case MSG_CMD_REQ_ENC_CAPTURE_SET_NUM:

				break;
			case MSG_CMD_REQ_DATE_TIME_SET_FAIL:
				break;
			case MSG_TCP_FAIL_RECEIVE:
				// Ignored while paused. Otherwise the preview is stopped, the stored camera info
				// is cleared, and start-up runs again; the new thread's mode depends on
				// tachControl.isConnect() at that moment.
				if (activityState == ACTIVITY_PAUSE) {
					return;
				}
				if (previewHelper.isPreviewing()) {
					previewHelper.previewStop();
					removeMessages(MSG_LAYOUT_TOUCH);
				}
				tachApp.setCameraInfo(null);

				startInitThread();
				break;
			case BACKGROUND_RESTORE:
			case SET_BACKGROUND_BLACK:
				break;

			case MSG_CMD_IND_SD_STS_UPDATE:
				break;
			case SET_IMAGE_CHANGE:
				break;
			case UPDATA_LOCATION:
				break;
			case MSG_SURFACEVIEW_ALPHA:
				if (mSurfaceView != null) {

					Log.d(TAG, "onFrame" + mSurfaceView.getVisibility());
					// Counterpart to the zero alpha set in previewStop.
					mSurfaceView.setAlpha(1);
				} else {
					Log.d(TAG, "onFrame null");
				}

				break;
			// obj must be an ImageView; an arg1 of 1 enables it, and any other value disables it.
			case MSG_IMAGE_ENABLE:

				((ImageView) msg.obj).setEnabled(msg.arg1 == 1);
				break;
			case MSG_LAYOUT_TOUCH:

				break;
			case MSG_BACEPRESSED:

				break;
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Done for every instance whether or not it owns the shared state, so its thread stops at
		// the next check.
		dimissInitDialog();
		// The stream and the listener are shared; they are released only if no newer instance
		// has taken them over.
		if (h264Activity == this) {
			h264Activity = null;
			previewHelper.previewStop();
			Live555Handler.setPreviewListener(null);
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Posts to the static handler, which belongs to whichever instance was created last.
	 */
	public void sendHandlerMessage(int msg) {
		tachHandler.sendEmptyMessage(msg);
	}

}
