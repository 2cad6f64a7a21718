/*
 * Collects static helpers shared across the app's screens: connectivity and tablet checks, soft
 * keyboard control, toasts, phone details, bitmap helpers and launching another package. Most
 * settings live in one SharedPreferences file named by SPname, read and written through the SPkey_
 * constants below. For example, getVisibleHeight subtracts the stored status bar height, and the
 * address checks compare against the stored selections.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.smartphone.DeviceInfo;
import com.torrodor.tools.FileManagment;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
	
	public final static String FIEDORA = "com.galnovio.pandoraSelfie";
	
	/**
	 * Name of the private preferences file used by getVisibleHeight, getFlashMode and both address
	 * checks.
	 */
	public final static String SPname    = "FieBot_Integration";
	public final static String SPkey_GCM = "GCM";
	public final static String SENDER_ID = "";
	
	
	public final static String SPkey_Auto_Search_Face         = "Auto_Search_Face";
	public final static String SPkey_Count_Down_Sec_Face      = "Count_Down_Sec_Face";
	public final static String SPkey_Count_Down_Sec_Remote    = "Count_Down_Sec_Remote";
	public final static String SPkey_Remote_ISP_IsUpdate      = "remoteISPisUpdate";
	public final static String SPkey_Remote_ISP_Error         = "remoteISPError";
	public final static String SPkey_Dock_ISP_IsUpdate        = "dockISPisUpdate";
	public final static String SPkey_Dock_ISP_Error           = "dockISPError";
	public final static String SPkey_PartyMode_TakeNum        = "PartyMode_TakeNum";
	public final static String SPkey_PartyMode_StopSec        = "PartyMode_StopSec";
	public final static String SPkey_PartyMode_Random         = "PartyMode_Random";
	public final static String SPkey_FirstSkip                = "FirstSkip";
	public final static String SPkey_statusBarHe              = "statusBarHe";
	public final static String SPkey_Select_Remote_Address    = "Select_Remote_Address";
	public final static String SPkey_Select_Dock_Address      = "Select_Dock_Address";
	public final static String SPkey_AutoBrightness           = "AutoBrightness";
	public final static String SPkey_Camera_Flash_Mode        = "Flash_Mode";
	public final static String SPkey_StartUp_Mode             = "StartUp_Mode";
	public final static String SPkey_Shutter_Sound            = "Shutter_Sound";
	public final static String SPkey_Picture_Quality          = "Picture_Quality";
	public final static String SPkey_Video_Quality            = "Video_Quality";
	public final static String SPkey_Lightness                = "Lightness";
	public final static String SPkey_ExposureCompensation_Min   = "ExposureCompensation_Min";
	public final static String SPkey_ExposureCompensation_Max   = "ExposureCompensation_Max";
	public final static String SPkey_ExposureCompensation_Step  = "ExposureCompensation_Step";
	public final static String SPkey_ExposureValue              = "ExposureValue";
	public final static String SPkey_TimerSec                   = "TimerSecNew";
	
	public static final int sizeTitle = 0;
	public static final int sizeText = 1;
	public static final int sizeTab = 2;
	public static final int sizeSubject = 3;
	
	/**
	 * Not final, so any caller can change this shared size at run time; it starts at 1024 bytes.
	 */
	public static int IO_BUFFER_SIZE = 1 * 1024;    
	
	public static final int limitDipWidth = 479;
	
	public static boolean isConnect(Context activity){
		
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// With no active network the result is false; otherwise it reports whether that network is
		// available.
		return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isAvailable() : false;
	}
	
	public static int getVisibleHeight(Activity activity){
		
		SharedPreferences sp01 = activity.getSharedPreferences(SPname, Activity.MODE_PRIVATE);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// If the status bar height was never stored the default 0 is used, so the full screen
		// height comes back; e.g. 1920 minus a stored 72 gives 1848.
		return dm.heightPixels - sp01.getInt(SPkey_statusBarHe, 0);
	}
	
	public static void setToast(Context activity, CharSequence ch, int duration){
		
		Toast toast = Toast.makeText(activity, ch, duration);
		// Centres the toast with no offset instead of the platform's default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void putSharedPreferences(Context activity, String fileName, String key, Object value, boolean isRemove){
		
		SharedPreferences sp01 = activity.getSharedPreferences(fileName, Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor spEt01 = sp01.edit();
		// Without a stored key to remove, the value is written instead
		if(isRemove && sp01.contains(key) == true){
			spEt01.remove(key);
		}else{
			// A null value or a type outside these five, such as Double, matches no branch, so
			// nothing is written, yet commit still runs.
			if(value instanceof Boolean){
				spEt01.putBoolean(key, Boolean.parseBoolean(value.toString()));
			}else if(value instanceof Integer){
				spEt01.putInt(key, Integer.parseInt(value.toString()));
			}else if(value instanceof Long){
				spEt01.putLong(key, Long.parseLong(value.toString()));
			}else if(value instanceof Float){
				spEt01.putFloat(key, Float.parseFloat(value.toString()));
			}else if(value instanceof String){
				spEt01.putString(key, value.toString());
			}
		}
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		spEt01.commit();
	}
	
	public static void removeSharedPreferences(Context activity, String fileName, String key){
		
		SharedPreferences sp01 = activity.getSharedPreferences(fileName, Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor spEt01 = sp01.edit();
		spEt01.remove(key);
		spEt01.commit();
	}
	
	public static void switchSoftInput(Context activity, View v, boolean action){
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view makes the call a no-op for both showing and hiding.
		if(v != null){
			if(action){
				imm.showSoftInput(v, 0);
			}else{
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	public static void toggleSoftInput(Context activity, View v){
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(v != null){
			// Toggles the keyboard and then asks for it to be shown implicitly on the given view;
			// nothing happens when the view is null.
			imm.toggleSoftInput(0, 
				InputMethodManager.HIDE_NOT_ALWAYS);
			
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}		
	}
	
	public static boolean isTabletDevice(Context activity) {
		
	    // Before API 11 this always answers false.
	    if(Build.VERSION.SDK_INT >= 11) { // honeycomb
	        
	    	Configuration con = activity.getResources().getConfiguration();
	        try {
	            // Called by reflection on the configuration; any lookup or invocation failure is
	            // printed and treated as not a tablet.
	            Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast",int.class);
	            // Only the extra-large size class counts here, unlike isTablet, which also accepts
	            // large.
	            Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
	            return r;
	            
	        } catch (Exception x) {
	            x.printStackTrace();
	            return false;
	        }
	    }
	    return false;
	}
	
	public static String getAndroidID(Context context){
		
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);	
	}		

	public static List<Map<String, String>> getPhoneInfo(Context context){
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
		// Builds a list of nine single-entry maps in a fixed order, one key per map, rather than
		// one map holding every key.
		List<Map<String, String>> phoneInfo = new ArrayList<Map<String, String>>();		
		
		//取得目前登入網路的電話號碼
		String lineNumber = tm.getLine1Number();
		Map<String, String> map = new HashMap<String, String>();		
		map.put("lineNumber", lineNumber);
		phoneInfo.add(map);
		
		//取得連線網路設備的id
		String deviceId = tm.getDeviceId();
		map = new HashMap<String, String>();		
		map.put("imei", deviceId);
		phoneInfo.add(map);
		
		//取得國際行動用戶識別碼
		String subscriberId = tm.getSubscriberId();
		map = new HashMap<String, String>();		
		map.put("imsi", subscriberId);
		phoneInfo.add(map);;
		
		//判斷目前的連線狀態是否為漫遊
		boolean isRoaming = tm.isNetworkRoaming();
		// The result is stored as one of two fixed text labels, not as a boolean.
		String roamingStatus = isRoaming ? "漫遊中" : "非漫遊";
		map = new HashMap<String, String>();		
		map.put("roamingStatus", roamingStatus);
		phoneInfo.add(map);
		
		//取得連線網路所在國家的ISO國別碼名稱
		String country = tm.getNetworkCountryIso();
		map = new HashMap<String, String>();		
		map.put("country", country);
		phoneInfo.add(map);
		
		//取得連線網路的服務供應商代碼
		String operator = tm.getNetworkOperator();
		map = new HashMap<String, String>();		
		map.put("operator", operator);
		phoneInfo.add(map);
		
		//取得連線網路的服務供應商名稱
		String operatorName = tm.getNetworkOperatorName();
		map = new HashMap<String, String>();
		map.put("operatorName", operatorName);
		phoneInfo.add(map);
		
		//取得目前所使用的網路類別
		String[] networkTypes = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0",
            "EVDO A", "1xRTT", "HSDPA", "HSUPA", "HSPA" };
		int networkType = tm.getNetworkType();
		// Codes outside 0 to 10 fall back to "UNKNOWN", so any network type code of 11 or more is
		// reported that way.
		String netType = networkType >= 0 && networkType < networkTypes.length ? networkTypes[networkType] : networkTypes[0];
		map = new HashMap<String, String>();
		map.put("networkType", netType);
		phoneInfo.add(map);
		
		//取得手機目前使用的訊號種類類型
		String[] phoneTypes = { "NONE", "GSM", "CDMA" };
		int phoneTypeIndex = tm.getPhoneType();
		// A phone type code of 3 or more, or a negative one, is reported as "NONE".
		String phoneType = phoneTypeIndex >= 0 && phoneTypeIndex < phoneTypes.length ? phoneTypes[phoneTypeIndex] : phoneTypes[0];
		map = new HashMap<String, String>();
		map.put("phoneType", phoneType);
		phoneInfo.add(map);
		
		return phoneInfo;
	}
	
	public static boolean isTablet(Context ctx) {
		
		// Masks out the size bits and accepts large or extra-large layouts, so more devices
		// qualify than under isTabletDevice.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Returns a 150x150 thumbnail of the newest .jpg in the picture directory: photos are named by
	 * their time stamp, so the last by name. Returns null when the directory is missing or empty,
	 * or when decoding fails.
	 */
	public static Bitmap getLastTakenPic(){
		
		Bitmap bitmap = null;
		
		File file = new File(FileManagment.strPictureDir);
		
		FilenameFilter filter = new JpgFileFilter();
		
		if(file.exists()){
			
			File[] fPicture = file.listFiles(filter);
			
			// listFiles returns null when the path cannot be listed, so both null and an empty
			// array skip decoding.
			if (fPicture != null && fPicture.length > 0){
				
				// Sorting orders the files by their path names, and the last element is the one
				// decoded.
				Arrays.sort(fPicture);
				if ((bitmap = BitmapFactory.decodeFile(fPicture[fPicture.length - 1].getPath())) != null) {
					
					Bitmap thumbnails = ThumbnailUtils.extractThumbnail(bitmap, 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					bitmap.recycle();
					
					return thumbnails;
				}
			}
		}
		
		return bitmap;
	}
	
	public static int getFlashMode(Activity activity){
		
		SharedPreferences sp01 = activity.getSharedPreferences(SPname, Activity.MODE_PRIVATE);
		
		// When no flash mode has been saved, 1 is returned.
		return sp01.getInt(SPkey_Camera_Flash_Mode, 1);				
	}
	
	public static void initBoldTextView(TextView v){
		
		// Manufacturer names are compared ignoring case; every other maker gets the last branch's
		// 0.7 alpha and 200 dip size.
		if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")){
			
			v.setAlpha(0.9f);
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250);
		}else if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Oppo")){
			
			v.setAlpha(0.7f);
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
			// Software rendering is forced only for this one manufacturer's branch.
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}else{
			
			v.setAlpha(0.7f);
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200);
		}
		
		// Bold is simulated by the paint on every branch, not through a bold typeface.
		v.getPaint().setFakeBoldText(true);		
	}
	
	public static boolean isSelectRemoteAddress(Context activity, String address){
		
		SharedPreferences sp01 = activity.getSharedPreferences(SPname, Activity.MODE_PRIVATE);
		String chosenAddress = sp01.getString(SPkey_Select_Remote_Address, "");
		
		// A key that was never stored reads as empty and so never matches, even when the address
		// passed in is also empty.
		if(chosenAddress.length() > 0 && chosenAddress.equals(address)){
			
			return true;			
		}
		
		return false;
	}
	
	public static boolean isSelectDockAddress(Context activity, String dockAddress){
		
		SharedPreferences sp01 = activity.getSharedPreferences(SPname, Activity.MODE_PRIVATE);
		String chosenAddress = sp01.getString(SPkey_Select_Dock_Address, "");
		
		// Same rule as isSelectRemoteAddress, but against the stored dock address.
		if(chosenAddress.length() > 0 && chosenAddress.equals(dockAddress)){
			
			return true;			
		}
		
		return false;
	}
	
	public static Bitmap convertGreyImg(Bitmap img) {
	     int width = img.getWidth();         //獲取位圖的寬  
	     int height = img.getHeight();       //獲取位圖的高  
	          
	     // Needs one int per pixel, so a 1000 by 1000 image allocates four million bytes for this
	     // array.
	     int []pixels = new int[width * height]; //通過位圖的大小創建像素點陣列  
	          
	     img.getPixels(pixels, 0, width, 0, 0, width, height);  
	     // Every output pixel is forced fully opaque; the source alpha is dropped.
	     int alpha = 0xFF << 24;
	     for(int i = 0; i < height; i++)  {  
	         for(int j = 0; j < width; j++) {  
	             int grey = pixels[width * i + j];  

	             int red = ((grey  & 0x00FF0000 ) >> 16);  
	             int green = ((grey & 0x0000FF00) >> 8);  
	             int blue = (grey & 0x000000FF);  

	             // Weighted sum truncated to an int; e.g. red 200, green 100, blue 50 gives 60 +
	             // 59 + 5.5 = 124.5, stored as 124.
	             grey = (int)((float) red * 0.3 + (float)green * 0.59 + (float)blue * 0.11);  
	             // Copies the grey level into all three colour channels of one packed pixel.
	             grey = alpha | (grey << 16) | (grey << 8) | grey;  
	             pixels[width * i + j] = grey;  
	         }  
	     }  
	     // RGB_565 keeps fewer bits per channel, so the stored grey levels are quantised and may
	     // differ slightly between channels.
	     Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  
	     result.setPixels(pixels, 0, width, 0, 0, width, height);  
	     return result;  
	}	
	
	/**
	 * Converts a value in the given unit to pixels using the supplied display metrics; an unknown
	 * unit returns 0.
	 */
	public float applyDimension(int unit, float value, DisplayMetrics metrics) {
			
		switch (unit) {
			case TypedValue.COMPLEX_UNIT_PX:
				return value;
			case TypedValue.COMPLEX_UNIT_DIP:
				return value * metrics.density;
			case TypedValue.COMPLEX_UNIT_SP:
				return value * metrics.scaledDensity;
			case TypedValue.COMPLEX_UNIT_PT:
				// Points are 1/72 inch: 10 pt at an xdpi of 320 gives 10 × 320 / 72 ≈ 44.4 px.
				return value * metrics.xdpi * (1.0f/72);
			case TypedValue.COMPLEX_UNIT_IN:
				return value * metrics.xdpi;
			case TypedValue.COMPLEX_UNIT_MM:
				// 25.4 mm per inch, so 1 mm at an xdpi of 254 gives 10 px.
				return value * metrics.xdpi * (1.0f/25.4f);
		}
		
			return 0;
		}
	
    public static boolean isAPKInstalled(Context activity, String packageName){
    	
    	PackageInfo packageInfo = null;
    	try {
    		// Flags 0 asks only for basic package information; a package that is not installed
    		// throws NameNotFoundException, which is printed and leaves packageInfo null.
    		packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
    	} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
    	}
    	
    	if(packageInfo == null){
    		
    		return false;
    	}
    	
    	return true;
    }
    
    public static void intentFiedoraClass(Context context){
    	
   		try {
        	
   			// Throws when the package is not installed; the catch below prints it and no activity
   			// is started.
   			Context ctx = context.createPackageContext(FIEDORA, 0);
   			
   			Intent intent = new Intent(); 
   			intent.setPackage(FIEDORA);
   			// The class is named explicitly, so only that activity in the target package can
   			// receive the intent.
   			intent.setClassName(ctx, "com.galnovio.wonderfie.gui.MainActivity");
   			
   			intent.setAction(Intent.ACTION_MAIN);
   			context.startActivity(intent);
   			
        } catch (Exception e) {
        		e.printStackTrace();
		}
    	
    }
    
    public static void intentFiedoraWeb(Context context){
    	
    		Uri uri = Uri.parse("http://www.partner-app.example/?productID=partner");
    		
    		// No catch here: if no installed app handles the link, the ActivityNotFoundException
    		// reaches the caller.
    		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
