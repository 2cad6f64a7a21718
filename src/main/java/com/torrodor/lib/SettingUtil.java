/*
 * Static getters and setters for settings kept in the FieBot_Integration private preferences, the
 * same file the base activities use for saved brightness. Each getter returns the stored value, or
 * one of the listed constants when the key is absent; each setter writes one key and commits it
 * synchronously. Keys are fixed strings per setting, so renaming one leaves older saved values
 * unread and the getter falls back to its default. The int constants name the values callers
 * store, but nothing here checks a saved value against them, so any int round-trips unchanged.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtil {
	
	/**
	 * 相片畫質
	 * 高
	 * 中
	 * 低
	 */
	public final static int PIC_HIGH=0;
	public final static int PIC_MEDIUM=1;
	public final static int PIC_LOW=2;
	/**
	 * Unset returns PIC_HIGH, 0; a smaller number means higher quality, with PIC_LOW being 2.
	 */
	public static int getPicQuality(Activity activity)
	{
		// getSharedPreferences returns the same store for the same name, so every getter and
		// setter in this class reads and writes one shared file.
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("Picture_Quality", PIC_HIGH); 
	}
	public static void savePicQuality(Activity activity,int pic_quality)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		// commit writes before returning, and its success flag is discarded, so a failed write
		// goes unnoticed.
		settings.edit().putInt("Picture_Quality", pic_quality).commit();
	}
	
	/**
	 * 影片畫質
	 * 高
	 * 中
	 * 低
	 */
	public final static int VIDEO_HIGH=0;
	public final static int VIDEO_MEDIUM=1;
	public final static int VIDEO_LOW=2;
	/**
	 * Same scale as photo quality, defaulting to VIDEO_HIGH, 0.
	 */
	public static int getVideoQuality(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("Video_Quality", VIDEO_HIGH); 
	}
	public static void saveVideoQuality(Activity activity,int video_quality)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		settings.edit().putInt("Video_Quality", video_quality).commit();
	}
	
	/**
	 * 人臉速度
	 * 5秒
	 * 3秒
	 * 2秒
	 */
	public final static int FACE_SLOW=5;
	public final static int FACE_NORMAL=3;
	public final static int FACE_FAST=2;
	/**
	 * Values are countdown seconds, so a larger constant is slower; unset returns FACE_FAST, 2
	 * seconds, the quickest option.
	 */
	public static int getFaceSpeed(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("Count_Down_Sec_Face", FACE_FAST); 
	}
	public static void saveFaceSpeed(Activity activity,int face_countdown_value)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		settings.edit().putInt("Count_Down_Sec_Face", face_countdown_value).commit();
	}
	
	/**
	 * 遙控器速度
	 * 5秒
	 * 4秒
	 * 3秒
	 * 2秒
	 * 1秒
	 * 立即
	 */
	public final static int REMOTE_5SEC=5;
	public final static int REMOTE_4SEC=4;
	public final static int REMOTE_3SEC=3;
	public final static int REMOTE_2SEC=2;
	public final static int REMOTE_1SEC=1;
	public final static int REMOTE_IMMEDIATELY=0;
	/**
	 * Countdown seconds, with REMOTE_IMMEDIATELY being 0; unset returns REMOTE_2SEC.
	 */
	public static int getRemoteSpeed(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("Count_Down_Sec_Remote", REMOTE_2SEC); 
	}
	public static void saveRemoteSpeed(Activity activity,int remote_countdown_value)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		// A saved 0 is stored like any other value and is not treated as unset.
		settings.edit().putInt("Count_Down_Sec_Remote", remote_countdown_value).commit();
	}

	/**
	 * 人臉搜尋啟動
	 */
	public static boolean AUTO_SEARCH_FACE=false;
	/**
	 * AUTO_SEARCH_FACE is not final, so reassigning it changes what this returns while the key is
	 * unset.
	 */
	public static boolean isAutoSearchFace(Activity activity)
	{
        SharedPreferences settings=activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
        return settings.getBoolean("Auto_Search_Face", AUTO_SEARCH_FACE); 
	}
	public static void setAutoSearchFace(Activity activity,boolean auto_search_face)
	{
        SharedPreferences settings=activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
        settings.edit().putBoolean("Auto_Search_Face", auto_search_face).commit();
	}
	
	/**
	 * 快門聲音
	 */
	public static boolean SHUTTER_SOUND=false;
	/**
	 * SHUTTER_SOUND is likewise a mutable default; left unchanged, an unset key means no shutter
	 * sound.
	 */
	public static boolean isShutterSound(Activity activity)
	{
        SharedPreferences settings=activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
        return settings.getBoolean("Shutter_Sound", SHUTTER_SOUND); 
	}
	public static void setShutterSound(Activity activity,boolean shutter_sound)
	{
        SharedPreferences settings=activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
        settings.edit().putBoolean("Shutter_Sound", shutter_sound).commit();
	}
	
	//===============================  Party Mode 設定 =================================//	
	/**
	 * PartyMode random
	 */
	public static boolean PARTY_MODE_RANDOM=false;
	/**
	 * PARTY_MODE_RANDOM serves as the default here and, being non-final, can be changed at
	 * runtime.
	 */
	public static boolean isPartyModeRandom(Activity activity)
	{
        SharedPreferences settings=activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
        return settings.getBoolean("PartyMode_Random", PARTY_MODE_RANDOM); 
	}
	public static void setPartyModeRandom(Activity activity,boolean auto_search_face)
	{
        SharedPreferences settings=activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
        settings.edit().putBoolean("PartyMode_Random", auto_search_face).commit();
	}
		
	/**
	 * PartyMode停頓秒數
	 * 5秒
	 * 10秒
	 * 30秒
	 * 60秒
	 * 5分鐘
	 * 10分鐘
	 */
	public final static int PARTY_STOP_5SEC=5;
	public final static int PARTY_STOP_10SEC=10;
	public final static int PARTY_STOP_30SEC=30;
	public final static int PARTY_STOP_60SEC=60;
	public final static int PARTY_STOP_5MIN=300;
	public final static int PARTY_STOP_10MIN=600;
	
	/**
	 * Pause length in seconds, so the minute options are stored as seconds: PARTY_STOP_5MIN is 300
	 * and PARTY_STOP_10MIN is 600; unset returns 5.
	 */
	public static int getPartyModeStopSec(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("PartyMode_StopSec", PARTY_STOP_5SEC); 
	}
	public static void savePartyModeStopSec(Activity activity,int party_mode_stop_sec)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		settings.edit().putInt("PartyMode_StopSec", party_mode_stop_sec).commit();
	}
	
	/**
	 * PartyMode拍照幾張數量
	 * 無限
	 * 10張
	 * 50張
	 * 100張
	 * 500張
	 */
	public final static int PARTY_10NUM=10;
	public final static int PARTY_50NUM=50;
	public final static int PARTY_100NUM=100;
	public final static int PARTY_500NUM=500;
	public final static int PARTY_LIMITLESS_NUM=0;
	
	/**
	 * 0 is PARTY_LIMITLESS_NUM and also the default, so an unset key and an explicit 0 both mean
	 * no photo limit.
	 */
	public static int getPartyModeTakeNum(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("PartyMode_TakeNum", PARTY_LIMITLESS_NUM); 
	}
	public static void savePartyModeTakeNum(Activity activity,int party_mode_take_num)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		settings.edit().putInt("PartyMode_TakeNum", party_mode_take_num).commit();
	}
	
	
	
	//===============================  EV 設定 =================================//	
	/**
	 * EV的值
	 * EV+2
	 * EV+1
	 * 0
	 * EV-1
	 * EV-2
	 */
	public final static int EV_POSITIVE_2=2;
	public final static int EV_POSITIVE_1=1;
	public final static int EV_ZERO=0;
	public final static int EV_NEGATIVE_1=-1;
	public final static int EV_NEGATIVE_2=-2;
	
	/**
	 * Signed steps from -2 to +2 with 0 as the default, so the stored int can be negative.
	 */
	public static int getExposureValue(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("ExposureValue", EV_ZERO); 
	}
	public static void saveExposureValue(Activity activity,int ev)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		settings.edit().putInt("ExposureValue", ev).commit();
	}

	//===============================  Timer 設定 =================================//
	
	/**
	 * 計時秒數
	 * 10秒
	 * 5秒
	 * 3秒
	 * 2秒
	 * 1秒
	 * 立即
	 */
	public final static int TIMER_10SEC=10;
	public final static int TIMER_5SEC=5;
	public final static int TIMER_3SEC=3;
	public final static int TIMER_2SEC=2;
	public final static int TIMER_1SEC=1;
	public final static int TIMER_IMMEDIATELY=0;
	/**
	 * Unset returns TIMER_1SEC, one second, not TIMER_IMMEDIATELY.
	 */
	public static int getTimerSec(Activity activity)
	{
        SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		return settings.getInt("TimerSecNew", TIMER_1SEC); 
	}
	public static void saveTimerSec(Activity activity,int timer_sec)
	{
		SharedPreferences settings = activity.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		settings.edit().putInt("TimerSecNew", timer_sec).commit();
	}

}
