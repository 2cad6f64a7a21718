/*
 * Defines the product identifier strings that the connection checks compare against. It also
 * stores the chosen product and a choice-enabled flag in the private "ALLProj" preferences. The
 * getters and setters share these keys, so the getters return their defaults until saveProduct or
 * setChoiceEnable has run.
 */
package com.torrodor.tools;

import android.app.Activity;
import android.content.Context;

public class Product
{
	public static final String Empty = "";
	public static final String Fiebot = "Fiebot";
	public static final String Gimbal = "Gimbal";
	public static final String Genie_Ading = "Genie_Ading";
	/**
	 * Holds the same value as UFO2, so an equals comparison cannot tell these two apart.
	 */
	public static final String Genie_Afu = "A-Fu";
	public static final String Genie_QinAiPai = "Genie_QinAiPai";
	public static final String Genie_FollowMe = "Genie_FollowMe";
	public static final String SR04 = "SR04";
	public static final String GenieIR = "GenieIR";
	public static final String Stick = "Selfie-Stick";
	public static final String Stick_Agan = "Stick-Agan";
	public static final String UFO1 = "UFO1";
	public static final String UFO2 = "A-Fu";
	
	public static final String Guide_UFO_URL = "http://www.dock-guide.example/m/dockAppGuide/guide_afu.html";
	public static final String Guide_Stick_URL = "http://www.dock-guide.example/m/dockAppGuide/guide_agan.html";
	public static final String Guide_Fiebot_URL = "http://www.dock-guide.example/m/dockAppGuide/guide_main.html";
	public static final String Guide_Genie_URL = "http://www.dock-guide.example/m/dockAppGuide/guide_ading.html";
	
	
	public static final String TYPE = "ProductType";
	private static boolean defaultChoiceEnabled = false;
	
	public static void setChoiceEnable(Activity activity, boolean isChoiceProduct)
	{
		// commit blocks the calling thread until the write finishes.
		activity.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).edit().putBoolean("ChoiceProductEnable", isChoiceProduct).commit();
	}
	
	public static boolean isChoice(Activity activity)
	{
		// Returns false until setChoiceEnable has stored a value.
		return activity.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).getBoolean("ChoiceProductEnable", defaultChoiceEnabled);
	}
	
	public static String getProductType(Activity activity)
	{
		// Returns the empty string until saveProduct has stored a value.
		return activity.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).getString("ChoiceProduct", "");
	}
	
	public static void saveProduct(Activity activity, String product)
	{
		activity.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).edit().putString("ChoiceProduct", product).commit();
	}
}
