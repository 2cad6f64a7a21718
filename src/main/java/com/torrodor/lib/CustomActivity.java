/*
 * Abstract base activity that keeps a fullscreen, always-on window, lets subclasses build through
 * customOnCreate, registers receivers for system-dialog closing, screen on/off and call state, and
 * forces the screen to full manual brightness. On first creation the system brightness level and
 * auto mode are stored in the FieBot_Integration preferences before they are changed.
 * recoverySystemLightness writes them back, and removeAllPackage runs it on exit after giving
 * supported packages a notifyClose hook. Listeners are released in onDestroy.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.torrodor.camera.LightnessControl;

public abstract class CustomActivity extends Activity {

	private BroadcastReceiver closeDialogReceiver;
	private BroadcastReceiver screenReceiver;
	private PhoneStateListener phoneStateListener;

	/**
	 * Constructor
	 */
	public CustomActivity() {
		closeDialogReceiver = new CustomCloseDialogReceiver(this);
		screenReceiver = new CustomScreenReceiver(this);
		phoneStateListener = new CustomActivityCallListener(this); 
	}

	/**
	 * Final so subclasses cannot skip the window, listener and brightness steps; their own setup
	 * goes in customOnCreate, which runs before any listener is registered.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//全螢幕模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//螢幕永不關閉!!
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	

		customOnCreate(savedInstanceState);//客制化的oncreate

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
		// A screen made again from saved state finds the brightness it forced itself, so it keeps
		// the values saved the first time.
		if (savedInstanceState == null) {
			// Storing happens before the level and mode are forced below, so the saved pair
			// reflects the system setting as found.
			Utils.putSharedPreferences(this, "FieBot_Integration", "Lightness", LightnessControl.GetLightness(this), false);
			Utils.putSharedPreferences(this, "FieBot_Integration", "AutoBrightness", LightnessControl.isAutoBrightness(this), false);
		}

		log("設定亮度");
		// Only raises the level: 120 becomes 255, and 255 is left as is.
		if(LightnessControl.GetLightness(this) < 255)//當螢幕小於255時，會將螢幕設定回255，調高亮度
			LightnessControl.SetLightness(this, 255);

		if(LightnessControl.isAutoBrightness(this))//當亮度是自動設定時，會儲存原有數據時，將他設定成手動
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
		// notifyClose fires only for supported packages and before brightness is restored, so an
		// override still runs with the forced brightness; other packages just restore and finish.
		if(ProjectName.isSupportPackage(this))
			notifyClose();
		recoverySystemLightness();
		if(ProjectName.isSupportPackage(this)){
			log("removeAllPackage");
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.addFlags( android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			finish();
			// Kills the process right after finish, so the lifecycle teardown, including
			// onDestroy's unregistering, may not run.
			System.exit(0);
		}else
		{
			log("finish");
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
		// Released once each: a listener is unregistered only while its field is set, then nulled.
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
			manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener=null;
		}
	}

	protected abstract void customOnCreate(Bundle savedInstanceState);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnBoolean=false;

		// The superclass result is ignored; camera and back return true and are consumed, while
		// the volume keys return false so the system can still act on them.
		super.onKeyDown(keyCode, event);

		log("keyCode:"+keyCode);

		if(keyCode==KeyEvent.KEYCODE_CAMERA)
		{
			returnBoolean=true;
			log("KEYCODE_CAMERA");
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
		{

			returnBoolean=false;
			log("KEYCODE_VOLUME_DOWN");
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
		{

			returnBoolean=false;
			log("KEYCODE_VOLUME_UP");	
		}else if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			returnBoolean=true;
			log("KEYCODE_BACK");	
		}
		return returnBoolean;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Reads the orientation from the current resources rather than newConfig and only logs it;
		// nothing else responds here.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			log("ORIENTATION_LANDSCAPE");
		}else if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			log("ORIENTATION_PORTRAIT");	
		}

	}

	/**
	 * 顯示log
	 * @param text
	 */
	protected void log(String text)
	{
		DebugLog.logShow(text);
	}
}
