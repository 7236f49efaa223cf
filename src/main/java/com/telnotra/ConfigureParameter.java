package com.telnotra;

import java.util.ArrayList;

public class ConfigureParameter extends DefaultConfigureParameters{
	
	/**
	 * Not final. WiFiDeviceRecognition checks this name to choose the handler mode for device
	 * types 0 and 3.
	 */
	public static String APP = "FLT_UFO";
	public static final int DEFAULT_LANGUAGE = 1;  //0:简体中文 1:英文
	//2.4寸屏
	public static final boolean IS_SETTING_KEEP_HIGH = true;  // 小屏上是否设置勾选了保持高度模式
	//3.5寸
	public static final boolean IS_CLOSE_CONTROL_VIEW_DEFAULT = true; //默认右部VIEW是否隐藏
	public static final boolean IS_TRACK_CONTROL_MODE_DEFAULT_INIT = true;
	//A1
	public static final boolean IS_DEFAULT_KEEP_HIGH_INIT = true;
	public static final boolean IS_DEFAULT_TWO_SCREEN_INIT = true; //默认双人视角
	public static final boolean IS_DEFAULT_LW_TWO_SCREEN_INIT = true; //720P默认分屏(双人视角、卧室射击)
	public static final boolean IS_NO_KEY_HIDE_IMPORTTANT_FUNCTION = false;//A1上是否无键盘将重要功能隐藏，增添控制功能
	public static final boolean IS_DEFAULT_720P = false; //默认720P
	public static final boolean IS_MULTI_LANGUAGE_SWITCH = true; //多语言切换开关 
	public static final boolean IS_RECEIVE_SERIAL_DATA = true; //是否允许接收串口数据(不干扰控制)
	//BW
	public static final boolean IS_REPLAY_TWO_SCREEN = true;   //V50/V96R回放分屏控制顺序
	public static final boolean IS_360_TURNAROUND = true; //支持360°翻滚
	//FF
	public static final boolean IS_EXPANDS_BUTTON=true;    //区别遥控器、畅玩(FF使用)
	public static final boolean IS_KEEP_HIGH_INSTRUCTIONS = false; //是否有保持高度说明页
	
	public static final boolean WIFI_SETTING = false;   //WIFI的设置
	public static final int HELP_INFO_COUNT = 7;      //外文版 改变help的页数
	public static final boolean HD720_SWITCH = true;  //是否有720P切换
	// MLT_CAM相关设置
	public static final boolean isSD = true; //是否设置的MLT_CAM_6供应，用来改分辨率
	public static final boolean isPhoto100W = false; //拍照100W像素(只支持GX_UFO)
	public static final boolean isFHVideoPlayer = true; //视频播放界面使用FBMediaPlayer进行格式适配
	public static final boolean isHalfThrovalueStart = true;
	public static final boolean languageFollowSystem = false;
	
	public static final boolean IS_DIFFERENT_STEERING_WHEEL = true;
	/**
	 * Indexed by the device type codes from WiFiDeviceRecognition.getDevType, 0 to 17. A false
	 * slot makes getWiFiHandler return null for that device. Slot 15 is never assigned and keeps
	 * the default false.
	 */
	protected static final  boolean devAvailable[]=new boolean[18];//取决于想要显示出来支持的可用设备
	static{
		devAvailable[0]=true;
		devAvailable[1]=false;
		devAvailable[2]=true;
		devAvailable[3]=true;
		devAvailable[4]=false;
		devAvailable[5]=true;
		devAvailable[6]=false;
		devAvailable[7]=true;
		devAvailable[8]=false;
		devAvailable[9]=true;
		devAvailable[10]=true;
		devAvailable[11]=true;
		devAvailable[12]=false;
		devAvailable[13]=false;
		devAvailable[14]=true;
		devAvailable[16]=true;
		devAvailable[17]=true;
	}
	/**
	 * Language codes offered for switching, in this order. Codes 0 and 1 are the ones described at
	 * DEFAULT_LANGUAGE. The list is a shared, mutable static.
	 */
	public static final ArrayList<Integer> SupportLanguageConfigureList = new ArrayList<Integer>();
	static{
		SupportLanguageConfigureList.add(1);
		SupportLanguageConfigureList.add(2);
		SupportLanguageConfigureList.add(0);
		SupportLanguageConfigureList.add(3);
		SupportLanguageConfigureList.add(6);
	}
}
