/*
 * Known host package names and a check of whether the running activity belongs to one, which the
 * base activities use to choose a full exit over a plain finish.
 */
package com.torrodor.lib;

import android.app.Activity;

public class ProjectName {

	public final static String UFO_MAIN_PACKAGE="com.torrodor.ufoProj";
	public final static String STICK_MAIN_PACKAGE="com.torrodor.stick";
	public final static String STICK_MAIN_PACKAGE2="com.torrodor.MagicWandProj";
	public final static String HOHEM_MAIN_PACKAGE="com.torrodor.hohem";
	public final static String SELFIE_MAIN_PACKAGE="com.torrodor.selfie";
	public final static String FIEBOT_MAIN_PACKAGE="com.torrodor.integration";
	
	public static boolean isSupportPackage(Activity activity)
	{
		// Exact matches, except the hohem name also matches any package containing it, such as one
		// with a suffix appended.
		return activity.getPackageName().equals(FIEBOT_MAIN_PACKAGE)||
			   activity.getPackageName().equals(UFO_MAIN_PACKAGE)||
			   activity.getPackageName().equals(STICK_MAIN_PACKAGE)||
			   activity.getPackageName().equals(STICK_MAIN_PACKAGE2)||
			   activity.getPackageName().equals(HOHEM_MAIN_PACKAGE)||
			   activity.getPackageName().contains(HOHEM_MAIN_PACKAGE)||
			   activity.getPackageName().equals(SELFIE_MAIN_PACKAGE);
	}
}
