/*
 * Maps a Wi-Fi connection to a device handler. getDevType turns the address in dev_ip, and for
 * some addresses the SSID, into a device code. getWiFiHandler rejects codes switched off in
 * ConfigureParameter's devAvailable table and builds the matching WiFiHandler subclass. The last
 * code stays in the static currentDeviceType until the next lookup or disconnect.
 */
package com.telnotra;

import android.content.Context;
import android.util.Log;

import com.util.WiFiHandler;
import com.util.WiFiHandler8266Dev;
import com.util.WiFiHandlerAnyka;
import com.util.WiFiHandlerBK;
import com.util.WiFiHandlerBWDev;
import com.util.WiFiHandlerBWNDev;
import com.util.WiFiHandlerFHW60Dev;
import com.util.WiFiHandlerFHW60KDev;
import com.util.WiFiHandlerFHW90Dev;
import com.util.WiFiHandlerMJXDev;
import com.util.WiFiHandlerW10Dev;
import com.util.WiFiHandlerX60Dev;
import com.util.WiFiHandlerX60NDev;
import com.util.WiFiHandlerXR872;

public class WiFiDeviceRecognition {
	/**
	 * This is the same array object as ConfigureParameter.devAvailable, not a copy.
	 */
	private static final  boolean devAvailable[]=ConfigureParameter.devAvailable;
	private static int currentDeviceType=-1;
	public static WiFiHandler getWiFiHandler(Context context,String dev_ip,String ssid){
		currentDeviceType=-1;
		// The code is stored even when null is returned below, so getCurrentDevType also reports a
		// recognized device that is disabled.
		currentDeviceType=getDevType(dev_ip,ssid);
		WiFiHandler mWiFiHandler=null;
		// Codes outside 0..17, and codes that have no case below (12, 13 and 15), give null.
		if(currentDeviceType>=0&&currentDeviceType<devAvailable.length){
			if(!devAvailable[currentDeviceType])return null;
			switch (currentDeviceType) {
			case 0:
				// APP is compared to the literals by reference with !=. A match selects mode 2 and
				// anything else mode 0, so the FLT_UFO value set in ConfigureParameter gives mode
				// 0.
				if(ConfigureParameter.APP!="GX_UFO"
						&& ConfigureParameter.APP!="GX_WIFIUFO"
						&& ConfigureParameter.APP != "PNJ_DRONE"
						&&ConfigureParameter.APP!="LRP_UFO"
						&&ConfigureParameter.APP!="EXPLORATION_UFO"
						&& ConfigureParameter.APP != "ANYKA_WIFI_CAM"
						&& ConfigureParameter.APP != "HD_UFO"
						&& ConfigureParameter.APP != "JAMARA_F1_X"
						&& ConfigureParameter.APP != "HQ_FPV"
						&& ConfigureParameter.APP != "HISKY_FPV"
					   &&ConfigureParameter.APP!="ESCALADE"
					&&ConfigureParameter.APP!="MINI_ORION"
					&&ConfigureParameter.APP!="SJ_RC"
						)
					mWiFiHandler=new WiFiHandlerFHW60Dev(context,0);
				else{
					mWiFiHandler=new WiFiHandlerFHW60Dev(context,2);
				}
				break;
			case 1://mt5860-hsg-w10
				mWiFiHandler=new WiFiHandlerW10Dev(context,"192.168.10.99","7060","60034",1);
				break;
			case 2://mt5860-hsg-w10(new version)
				mWiFiHandler=new WiFiHandlerW10Dev(context,"192.168.10.123","7060","60034",1);
				break;
			case 3:
				if(ConfigureParameter.APP=="GX_WIFIUFO")mWiFiHandler=new WiFiHandlerFHW60Dev(context,2);
				else mWiFiHandler=new WiFiHandlerFHW60Dev(context,0);
				break;
			case 4://mjx
				// Only the MJX handler is built from the caller's dev_ip; the other handlers use
				// fixed addresses or none at all.
				mWiFiHandler=new WiFiHandlerMJXDev(context,dev_ip,"80","0",0);
				break;
			case 5://anyka
				mWiFiHandler=new WiFiHandlerAnyka(context,2);
				break;
			case 6://8266
				mWiFiHandler=new WiFiHandler8266Dev(context,"192.168.4.1","8033",0);
				break;
			case 7:
				mWiFiHandler=new WiFiHandlerBWDev(context);
				break;
			case 8:
				mWiFiHandler=new WiFiHandlerFHW90Dev(context,0);
			    break;
			case 9:
				mWiFiHandler=new WiFiHandlerFHW60KDev(context,0);
			    break;
			case 10:
				mWiFiHandler=new WiFiHandlerX60Dev(context,0);
			    break;
			case 11:
				mWiFiHandler=new WiFiHandlerBWNDev(context);
				break;
			case 14:
				mWiFiHandler=new WiFiHandlerX60NDev(context,0);
				break;
			case 16:
				mWiFiHandler=new WiFiHandlerBK(context,2);
				break;
			case 17:
				mWiFiHandler=new WiFiHandlerXR872(context,2);
				break;
			}
		}
		return mWiFiHandler;
	}
	private static int getDevType(String dev_ip,String ssid){
		// A null or empty SSID means no device. dev_ip is used only after this check and must then
		// be non-null.
		if(ssid==null||ssid.equals(""))return -1;
		if(dev_ip.indexOf("192.168.10.123")!=-1)
			return 2;//同1
		else if(dev_ip.indexOf("192.168.10.99")!=-1)
			return 1;//mt5860
		else if(dev_ip.indexOf("172.16.10.1")!=-1){
			if(ssid.toLowerCase().indexOf("cx")!=-1||ssid.toLowerCase().indexOf("x-spy")!=-1||ssid.toLowerCase().indexOf("spyforce")!=-1
					||ssid.toLowerCase().indexOf("ls")!=-1
					||ssid.toLowerCase().indexOf("smartfly")!=-1)
				return 3;
			else return 0;
		}else if(dev_ip.indexOf("192.168.1.1")!=-1
				&&ssid.toLowerCase().indexOf("mjx")!=-1){
			return 4;
		}else if(dev_ip.indexOf("192.168.0.1")!=-1)
			return 5;
		else if(dev_ip.indexOf("192.168.4.1")!=-1)
			return 6;
		else if(dev_ip.indexOf("192.168.1.1")!=-1)
			return 7;
		else if(dev_ip.indexOf("192.168.99.1")!=-1)
			return 11;
		else if(dev_ip.indexOf("172.17.10.1")!=-1)
			return 8;
		else if(dev_ip.indexOf("172.18.10.1")!=-1)
			return 9;
		else if(dev_ip.indexOf("192.168.101.1")!=-1){
			return 10;
		}
		else if(dev_ip.indexOf("192.168.201.1")!=-1){
			return 14;
		}
		else if(dev_ip.indexOf("192.168.18.1")!=-1){
			return 16;
		}
		else if(dev_ip.indexOf("192.168.28.1")!=-1){
			return 17;
		}
		return -1;
	}
	
	
	/**
	 * Returns -1 before any lookup, after disconnect, or when the last address was not recognized.
	 */
	public static  int getCurrentDevType(){
		return currentDeviceType;
	}
	public static void disconnect(){
		Log.e("", "disconnect()");
		currentDeviceType=-1;
	}
	
	
	
	
	/**
	 * Out-of-range codes, including -1, count as unavailable.
	 */
	public static boolean isDevAvailable(int dev_type){
		if(dev_type<0||dev_type>=devAvailable.length)return false;
		return devAvailable[dev_type];
	}
	
}
