/*
 * Shows toasts whose view is inflated from a layout and whose content view is turned by a given
 * angle. init builds a CustomerToast and keeps its context, view and instance in static fields so
 * setRotation can find the content view in that same view; it returns the toast without showing
 * it. The two initShow variants build and show a plain Toast at once, one with four resource IDs
 * from the caller and one with IDs looked up by name. Every method that takes a Context casts it
 * to Activity to get the inflater and the parent view.
 */
package com.torrodor.module;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.tools.ResUtils;

public class CustomerToast extends Toast{
	
	
	/**
	 * These static fields are overwritten by each init call, so they describe the most recently
	 * built toast.
	 */
	private static Context context=null;
 	private static CustomerToast toast=null;
	/**
	 * setRotation searches this view, so it has to be set before setRotation runs; init assigns it
	 * before calling it.
	 */
	private static View layout=null;
	
 	/**
 	 * 构造函数，创建
 	 * 
 	 */
 	public CustomerToast(Context ctn) {
 		super(ctn);
 		context=ctn;
 	}
 	
 	/**
 	 * 标准化
 	 * @param ctn
 	 * @param message
 	 * @param duration
 	 * @param rotation
 	 * @return
 	 */
 	public static CustomerToast init(Context ctn, String message, int duration, int rotation){
 		
 		// The cast throws ClassCastException if ctn is not an Activity.
 		Activity currentActivity=(Activity) ctn;
 		context=ctn;
 		
 		int mCustomizedToastLinLayID    = ResUtils.getIdResIDByName(context,"customizedToast");
	    int mCustomizedToastResID       = ResUtils.getLayoutResIDByName(context,"custom_toast");
	    int mCustomizeMessageToastTxtID = ResUtils.getIdResIDByName(context,"message");
	    
		LayoutInflater inflater = currentActivity.getLayoutInflater();

	    layout = inflater.inflate(mCustomizedToastResID,
	                                   (ViewGroup) currentActivity.findViewById(mCustomizedToastLinLayID));

	    // A null or empty message hides the text view with GONE so it takes no space; otherwise
	    // the text is set and the view made visible.
	    if(message==null || message.length()==0){
	    	layout.findViewById(mCustomizeMessageToastTxtID).setVisibility(View.GONE);
	    }else{
	    	TextView textView = (TextView) layout.findViewById(mCustomizeMessageToastTxtID);
	    	textView.setText(message);
	    	textView.setVisibility(View.VISIBLE);
	    }

	    // The constructor writes the static context again with the same activity.
	    toast= new CustomerToast(currentActivity);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		// Must come after layout is assigned above, because setRotation reads the static layout
		// field.
		toast.setRotation(rotation);
		
		return toast;
 	}
	
	/**
	 * 旋转方式
	 * @param rotation
	 */
	public void setRotation(int rotation) {
		int mcontentLinLayID = ResUtils.getIdResIDByName(context,"contentLinLay");
		layout.findViewById(mcontentLinLayID).setRotation(rotation);
	}
	
 	/**
 	 * 资源是外界定义，显示由内部完成
 	 * @param ctn
 	 * @param resources
 	 * @param message
 	 * @param duration
 	 * @param rotation
 	 */
	public static void initShow(Context ctn, int[] resources, String message, int duration,int rotation){
 		
 		Activity currentActivity=(Activity) ctn;
 		// resources must hold at least four IDs in this order: parent view, layout, content view,
 		// message text; a shorter array throws ArrayIndexOutOfBoundsException.
 		int mCustomizedToastLinLayID    = resources[0];
	    int mCustomizedToastResID       = resources[1];
	    int mContentLinLayID            = resources[2];
	    int mCustomizeMessageToastTxtID = resources[3];
	    
		LayoutInflater inflater = currentActivity.getLayoutInflater();

	    View layout = inflater.inflate(mCustomizedToastResID,
	                                   (ViewGroup) currentActivity.findViewById(mCustomizedToastLinLayID));

	    if(message==null || message.length()==0){
	    	layout.findViewById(mCustomizeMessageToastTxtID).setVisibility(View.GONE);
	    }else{
	    	TextView textView = (TextView) layout.findViewById(mCustomizeMessageToastTxtID);
	    	textView.setText(message);
	    	textView.setVisibility(View.VISIBLE);
	    }
	    
	    View linLayout = layout.findViewById(mContentLinLayID);
	    linLayout.setRotation(rotation);

		// A plain Toast rather than a CustomerToast, so none of the static fields change.
		Toast toast = new Toast(currentActivity);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
 	}
	
	/**
	 * 全部资源内部定义
	 * @param ctn
	 * @param message
	 * @param duration
	 * @param rotation
	 */
 	public static void initShow(Context ctn, String message, int duration,int rotation){
 		
 		Activity currentActivity=(Activity) ctn;
 		
 		// Same steps as the array variant, with the four IDs found by name through ResUtils
 		// instead.
 		int mCustomizedToastResID = ResUtils.getLayoutResIDByName(ctn,"custom_toast");
 		int mCustomizedToastLinLayID = ResUtils.getIdResIDByName(ctn,"customizedToast");
 		int mContentLinLayID = ResUtils.getIdResIDByName(ctn,"contentLinLay");
 		int mCustomizeMessageToastTxtID = ResUtils.getIdResIDByName(ctn,"message");
 		
		LayoutInflater inflater = currentActivity.getLayoutInflater();

	    View layout = inflater.inflate(mCustomizedToastResID,
	                                   (ViewGroup) currentActivity.findViewById(mCustomizedToastLinLayID));

	    if(message==null || message.length()==0){
	    	layout.findViewById(mCustomizeMessageToastTxtID).setVisibility(View.GONE);
	    }else{
	    	TextView textView = (TextView) layout.findViewById(mCustomizeMessageToastTxtID);
	    	textView.setText(message);
	    	textView.setVisibility(View.VISIBLE);
	    }
	    
	    View linLayout = layout.findViewById(mContentLinLayID);
	    linLayout.setRotation(rotation);

		Toast toast = new Toast(currentActivity);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
 	}
}
