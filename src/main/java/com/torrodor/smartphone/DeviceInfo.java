/*
 * Builds a text file of device details on external storage and reads it back for feedback reports.
 * getInfo first replaces the file with Build fields, the OpenGL ES version and a version string,
 * then appends camera and CPU lines through writeToOldFile, which each time reads the whole file
 * with readFile and writes it back with the new text at the end. FeedbackSender, started by
 * reportBug on its own thread, reads the same file through the shared deviceFilePath.
 */
package com.torrodor.smartphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torrodor.camera.CameraTools;
import com.torrodor.lib.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;

public class DeviceInfo {

	/**
	 * Values keep their own case: "samsung" and "htc" are lower case while most others are not, so
	 * a case-sensitive comparison must use them exactly as written.
	 */
	public static final String GOOGLE = "GOOGLE";
	public static final String Asus = "Asus";		//華碩
	public static final String Samsung = "samsung";	//三星
	public static final String GIGABYTE = "GIGABYTE";		//技嘉智慧
	public static final String InFocus = "Foxconn International Holdings Limited";	//富可達智慧
	
	public static final String GPLUS = "GPLUS";		//G-Plus智慧
	public static final String HTC = "htc";			//宏達電
	public static final String ACER = "Acer";		//宏碁
	public static final String ZTE = "ZTE";			//大陸中興
	public static final String LG = "LG";
	public static final String Sony = "Sony";		//索尼
	public static final String MOTOROLA = "Motorola";

	public static final String Coolpad = "Coolpad";		//酷派
	public static final String Honor = "Honor";		//榮耀
	public static final String Oppo = "Oppo";		//歐珀
	public static final String TCL = "TCL";			//TCL

	public static final String Lenovo = "Lenovo";		//聯想
	public static final String Huawei = "Huawei";		//華為
	public static final String Meizu = "Meizu";		//魅族
	public static final String Xiaomi = "Xiaomi";	//小米
	public static final String OnePlus = "OnePlus";		//一加
	public static final String ZOPO = "ZOPO";		//卓普
	//----------------------------------------------------------------------------------
	/**
	 * 主板
	 */
	public static final String BOARD = android.os.Build.BOARD;
	/**
	 * 系統定製商
	 */
	public static final String BRAND = android.os.Build.BRAND;
	/**
	 * cpu指令集
	 */
	public static final String CPU_ABI = android.os.Build.CPU_ABI;
	/**
	 * 設置設備名稱
	 */
	public static final String DEVICE = android.os.Build.DEVICE;
	/**
	 * 顯示屏參數
	 */
	public static final String DISPLAY = android.os.Build.DISPLAY;
	/**
	 * 硬體識別碼
	 */
	public static final String FINGERPRINT = android.os.Build.FINGERPRINT;
	/**
	 * 某个主机名
	 */
	public static final String HOST = android.os.Build.HOST;
	/**
	 * 設備標記 。如 FRF91
	 */
	public static final String ID = android.os.Build.ID;
	/**
	 * 硬體製造商
	 */
	public static final String MANUFACTURER = android.os.Build.MANUFACTURER;
	/**
	 * 型號(ASUS_T00Q)
	 */
	public static final String MODEL = android.os.Build.MODEL;
	/**
	 * 整個產品的名稱
	 */
	public static final String PRODUCT = android.os.Build.PRODUCT;
	/**
	 * 版本標籤
	 */
	public static final String TAGS = android.os.Build.TAGS;
	/**
	 * BUILD 類型
	 */
	public static final String TYPE = android.os.Build.TYPE;
	/**
	 * USER
	 */
	public static final String USER = android.os.Build.USER;
	/**
	 * 系统版本号（比如4.3.1）
	 */
	public static final String SDK_VER = android.os.Build.VERSION.RELEASE;
	//------------------------------------------------------------------------------------
	
	private static final File storageDir = Environment.getExternalStorageDirectory();
	/**
	 * With an external storage path such as /storage/emulated/0 the format gives
	 * //storage/emulated/0/Lumora; java.io.File folds the doubled slash, so this names the Lumora
	 * folder at the storage root.
	 */
	private static final String appDirPath = String.format(
			"/%s/%s", storageDir, "Lumora");
	/**
	 * Package-private so FeedbackSender reads the same file that getInfo and writeToOldFile write.
	 */
	static final String deviceFilePath = 
			appDirPath + File.separator + "device.txt";
	
	public static void getInfo(Activity activity)
	{
		try
		{
			String str = "";
			
			DebugLog.logShow("品牌名稱(brand):"+BRAND); //品牌名稱
			DebugLog.logShow("型號(model):"+MODEL); //型號
			DebugLog.logShow("製造商(manufacturer):"+MANUFACTURER); //製造商
			
			ActivityManager am = ( ActivityManager ) activity.getSystemService ( Context.ACTIVITY_SERVICE );
			ConfigurationInfo info = am.getDeviceConfigurationInfo(); 
			DebugLog.logShow("open gl es :" + info.reqGlEsVersion);
			// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
			// lower, so 0x30001 (ES 3.1) prints as "30001" and 0x20000 as "20000".
			String openGLESVersion = Integer.toHexString(info.reqGlEsVersion);
			DebugLog.logShow("open gl es hexstr:" + openGLESVersion);
			
			String deviceInfo = "";
			deviceInfo += "Brand:" + BRAND;
			deviceInfo += "\nModel:" + MODEL;
			deviceInfo += "\nManufacturer:" + MANUFACTURER;
			deviceInfo += "\nOpenGL ES :"+ openGLESVersion;
			
			deviceInfo += "\nAndroid Version :" + SDK_VER;
			deviceInfo += "\nCPU ABI :"+ CPU_ABI;
			
			String libraryVersion = getLibraryVersion(activity);
			deviceInfo += "\nLibrary Version :" + libraryVersion;
			
			// Write device info to file
			try
			{
				File file = new File(deviceFilePath);
				// An existing file is deleted and recreated by the FileOutputStream below, so each
				// run starts the file afresh; a missing one needs its parent folders made first,
				// since the stream cannot create directories.
				if(file.exists())
					file.delete();
				else
				{
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				
				FileOutputStream fos = new FileOutputStream(file);
				try {
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					osw.append(deviceInfo);
					// Closing the writer flushes its buffer into fos; the finally still closes fos
					// if append throws.
					osw.close();
				} finally {
					fos.close();
				}
			}
			catch (IOException e) {
				// A failed write is only logged; the camera lines below are still attempted.
				Log.e("Lumora", "File write failed: " + e.toString());
			} 
			catch (Exception e) {
				Log.e("Lumora", "File write failed: " + e.toString());
			} 
			
			// Write camera info to file
			str = formatDigits(CameraTools.getFrontCameraResolutionInMp()) + " (Megapixel)";
			// readFile ends every line it returns with "\n", so each appended entry starts on its
			// own line whether or not the earlier text ended with one.
			writeToOldFile("Front Camera :" + str);
			
			str = formatDigits(CameraTools.getBackCameraResolutionInMp()) + " (Megapixel)";
			writeToOldFile("Back Camera :" + str);
		
		} catch (RuntimeException e) {
			// Catching here still lets the CPU lines below be appended when a camera or service
			// call fails at run time.
			e.printStackTrace();
		}
		
		// CPU information
		writeToOldFile(readCpuInfo());
	}
	
	/**
	 * Uses the default locale, at most two decimals and grouping separators, so 7.9872 gives
	 * "7.99" and 13.0 gives "13" in an English locale.
	 */
	public static String formatDigits(float value)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		return nf.format(value);
	}
	
	/**
	 * Reads the GW_Ver.txt asset line by line and strips every "library" from it, so "library 2.1"
	 * yields " 2.1\n". If the asset cannot be opened, sb stays null and the package's versionName
	 * is used, or "0" when the package lookup fails.
	 */
	public static String getLibraryVersion(Activity activity)
	{
		StringBuffer sb = null;
		AssetManager am = activity.getAssets();
		try {   
		    InputStream assetFile = am.open("GW_Ver.txt");
		    BufferedReader in = new BufferedReader(new InputStreamReader(assetFile));
		    sb = new StringBuffer();
		    
		    String line;
		    while ((line = in.readLine()) != null) 
		        sb.append(line + "\n");
		    in.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		String version;
		if(sb != null)
			version = sb.toString().replace("library", "");
		else {
			// No version asset: fall back to the app's version name
			version = "0";
			PackageInfo pinfo;
			try {
				pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
				version = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		return version;
	}
	
	/**
	 * Appends by rewriting: the whole file is read into memory, then written back as old content
	 * plus info. A missing file reads as "" and the stream then creates it, provided its folder
	 * exists.
	 */
	public static void writeToOldFile(String info)
	{
		try {
			// Add to existing record
			File file = new File(deviceFilePath);
			String content = readFile(file);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.append(content + info);
				osw.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e("Lumora", "File write failed: " + e.toString());
		}
	}
	
	/**
	 * 讀取CPU信息
	 */
	private static String readCpuInfo() {
		// Returns "" when /proc/cpuinfo is absent, and the lines read so far if reading fails
		// partway.
		StringBuffer sb = new StringBuffer();
		String filename = "/proc/cpuinfo";
		if (new File(filename).exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	static String readFile(File file)
	{
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			
			String line;
			// readLine drops "\n" or "\r\n", so every line comes back ending in a single "\n", the
			// last one included.
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
			Log.e("Lumora", "File read failed: " + e.toString());
		}
		finally
		{
			try {
				// When the file cannot be opened br is still null; the exception thrown here is
				// caught and logged, and whatever was collected, possibly "", is returned.
				br.close();
			} catch (Exception e) {
				Log.e("Lumora", "File read failed: " + e.toString());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns at once; the upload runs on a new thread and its outcome is not passed back to the
	 * caller.
	 */
	public static void reportBug(Context context, String feedback)
	{
		new Thread(new FeedbackSender(feedback, context)).start();
	}

}
