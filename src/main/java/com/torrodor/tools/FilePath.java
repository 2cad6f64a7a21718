package com.torrodor.tools;

import android.os.Environment;

import java.io.File;

public class FilePath
{
	 /**
	  * Computed once when the class loads, so later changes to external storage are not picked up.
	  */
	 private static File externalStorageDir = Environment.getExternalStorageDirectory(); 
	 
	 /**
	  * The format adds "/" before a path that already starts with one, so "/sdcard" gives
	  * "//sdcard/TorroDor". These strings differ textually from FileManagment's for the same
	  * folder.
	  */
	 public static String rootDir = String.format("/%s/%s",	externalStorageDir,"TorroDor");
	 
	 public static String recordVideoPathDir = String.format("/%s/%s/%s",	externalStorageDir, "TorroDor", "Video");
	 
	 public static String recordVideoIconDir = String.format("/%s/%s/%s", externalStorageDir, "TorroDor", "VideoIcon");
	 
	 public static String picDir = String.format("/%s/%s/%s", externalStorageDir, "TorroDor", "Image");
	 
	 public static String picIconDir = String.format("/%s/%s/%s", externalStorageDir, "TorroDor", "ImageIcon");
	 
	 public static String captureImageDir = String.format("/%s/%s/%s", externalStorageDir, "TorroDor", "Capture");
	 
	 public static String panoramaDir = String.format("/%s/%s/%s", externalStorageDir, "TorroDor", "Panorama");
	
}
