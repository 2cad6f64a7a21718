/*
 * Abstract FragmentActivity base that mirrors CustomActivity: a fullscreen always-on window, a
 * customOnCreate hook, broadcast and call-state listeners, and full manual brightness that
 * removeAllPackage restores before leaving. The system brightness level and auto mode go to the
 * FieBot_Integration preferences on every creation, re-creation from saved state included. On
 * exit, supported packages use a home intent with only FLAG_ACTIVITY_NEW_TASK set.
 */
package com.torrodor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.torrodor.camera.LightnessControl;

public abstract class CustomFragmentActivity extends FragmentActivity {

	private BroadcastReceiver closeDialogReceiver;
	private BroadcastReceiver screenReceiver;
	private PhoneStateListener phoneStateListener;

	/**
	 * Constructor
	 */
	public CustomFragmentActivity()
	{
		closeDialogReceiver = new FragmentCloseDialogReceiver(this);
		screenReceiver = new FragmentScreenReceiver(this);
		phoneStateListener = new CustomFragmentActivityCallListener(this); 
	}

	//開始
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Final, so window setup, listeners and brightness handling always run; customOnCreate
		// runs before the listeners are registered.
		super.onCreate(savedInstanceState);


		//全螢幕模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//螢幕永不關閉!!
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	

		customOnCreate(savedInstanceState);

		//關閉系統home
		IntentFilter closeDialog = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(closeDialogReceiver, closeDialog); 

		//過濾螢幕狀態
		IntentFilter screen_filter = new IntentFilter();
		screen_filter.addAction("android.intent.action.SCREEN_OFF");
		screen_filter.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(screenReceiver, screen_filter); 

		//去辨識電話訊號
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		log("取得亮度");
		//保存原本系統亮度
		Utils.putSharedPreferences(this, "FieBot_Integration", "Lightness", LightnessControl.GetLightness(this), false);
		Utils.putSharedPreferences(this, "FieBot_Integration", "AutoBrightness", LightnessControl.isAutoBrightness(this), false);

		log("設定亮度");
		// Only raises the level: 120 becomes 255, and 255 is left as is.
		if(LightnessControl.GetLightness(this) < 255)
			LightnessControl.SetLightness(this, 255);

		if(LightnessControl.isAutoBrightness(this))
			LightnessControl.stopAutoBrightness(this);
	}


	/**
	 * 回復原本設定的系統亮度
	 */
	protected void recoverySystemLightness()
	{
		log("恢復亮度");
		SharedPreferences sp = this.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);

		//取得原本設定亮度
		int l=sp.getInt("Lightness", 255);
		log("亮度:"+l);
		LightnessControl.SetLightness(this, l);

		//取得原本是否處於自動設定亮度
		boolean isAutoBrightness=sp.getBoolean("AutoBrightness", true);
		if(isAutoBrightness)
		{
			log("亮度自動調整");
			LightnessControl.startAutoBrightness(this);	
		}else
		{
			log("亮度不自動調整");
			LightnessControl.stopAutoBrightness(this);
		}
		
	}
	
	/**
	 * 離開app
	 */
	protected void removeAllPackage()
	{
		// notifyClose fires only for supported packages and before the brightness restore, so an
		// override still runs with the forced brightness.
		if(ProjectName.isSupportPackage(this))
			notifyClose();
		recoverySystemLightness();
		if(ProjectName.isSupportPackage(this)){
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			// setFlags replaces all intent flags, leaving only NEW_TASK, so unlike CustomActivity
			// no CLEAR_TOP is sent.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			finish();
			// Kills the process right after finish, so onDestroy's unregistering may never run.
			System.exit(0);
		}else
		{
			finish();
		}
	}

	/**
	 * 離開前的通知，由子類別覆寫
	 */
	protected void notifyClose()
	{}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each listener is released only while its field is set and then nulled, so a repeated
		// onDestroy skips it.
		if(closeDialogReceiver!=null)
		{
			unregisterReceiver(closeDialogReceiver);//卸載廣播
			closeDialogReceiver=null;
		}
		if(screenReceiver!=null)
		{
			unregisterReceiver(screenReceiver);//卸載廣播
			screenReceiver=null;
		}
		if(phoneStateListener!=null)
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);//停止監聽電話
			phoneStateListener=null;
		}
	}

	/**
	 * 客制化oncreate動作
	 * @param savedInstanceState
	 */
	protected abstract void customOnCreate(Bundle savedInstanceState);

	/**
	 * 顯示log
	 * @param text
	 */
	protected void log(String text)
	{
		DebugLog.logShow(text);
	}
}
