/*
 * Abstract base activity that makes its window fullscreen, always on and portrait, lets the
 * subclass build itself through deviceOnCreate, and then registers receivers for system-dialog
 * closing and screen on/off plus a call-state listener. All three listeners are created in the
 * constructor, registered after the subclass hook and released in onDestroy. removeAllPackage ends
 * the app: supported packages go to the home screen and the process exits, while any other package
 * only finishes.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseDeviceActivity extends Activity{
	
	private BroadcastReceiver closeDialogReceiver;
	private BroadcastReceiver screenReceiver;
	private PhoneStateListener phoneStateListener;

	/**
	 * Constructor
	 */
	public BaseDeviceActivity()
	{
		closeDialogReceiver = new BaseDeviceCloseDialogReceiver(this);
		screenReceiver = new BaseDeviceScreenReceiver(this);
		phoneStateListener = new BaseDeviceActivityCallListener(this); 
	}
	
	/**
	 * Final so every subclass gets the same window setup; requestWindowFeature has to run before
	 * any content is set, which is why it precedes deviceOnCreate.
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

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//直立模式

		// Runs before the listeners are registered, so no dialog, screen or call event reaches the
		// activity while the subclass is still building.
		deviceOnCreate(savedInstanceState);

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
	}

	
	/**
	 * 離開app
	 */
	protected void removeAllPackage()
	{
		if(ProjectName.isSupportPackage(this)){
			log("BaseActivity exit");
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.addFlags( android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			finish();
			// Kills the process right after finish, so code after this call does not run.
			System.exit(0);
		}else
		{
			finish();
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
    	// Each listener is released only while its field is still set and then nulled, so a
    	// repeated onDestroy does not unregister it twice.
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
	
	
	protected abstract void deviceOnCreate(Bundle savedInstanceState);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnBoolean=false;

		// The superclass result is ignored; camera, both volume keys and back are reported as
		// handled, which blocks their default action, and every other key returns false.
		super.onKeyDown(keyCode, event);

		log("keyCode:"+keyCode);

		if(keyCode==KeyEvent.KEYCODE_CAMERA)
		{
			returnBoolean=true;
			log("KEYCODE_CAMERA");
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			returnBoolean=true;
			log("KEYCODE_VOLUME_DOWN");
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
		{
			returnBoolean=true;
			log("KEYCODE_VOLUME_UP");	
		}else if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			returnBoolean=true;
			log("KEYCODE_BACK");	
		}
		return returnBoolean;
	}


	protected void log(String text){
		DebugLog.logShowFrom(text,this.getClass().getSimpleName());
	}
	
}
