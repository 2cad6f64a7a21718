/*
 * Builds a plain-text device and recording report and sends it through ReportSender on a new
 * background thread. sendReport is the entry point: it calls buildDeviceInfo, which gathers app
 * name and version, the declared fields of Build read by reflection, /proc/cpuinfo output, core
 * count, cpu0 minimum and maximum frequencies and memory totals. sendReport then appends camera,
 * resolution, rotation, recording time as mm:ss, frame-rate figures, preset and ABI. Most readers
 * print or swallow their failures and fall back to a default such as 0 or "Unknown", so the report
 * is still built when a source cannot be read. The core count is cached in a static field after
 * the first lookup.
 */
package com.galnovio.media.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class ReportUtil {
	
	/**
	 * Target of ReportSender's POST; sendReport builds and sends nothing when this is empty.
	 */
	static final String FEEDBACK_URL = "https://reports.example/gwFeedback.php";
	
	/**
	 * -1 means not yet computed; getCpuCoreCount returns any positive value directly, while a
	 * count of 0 is not treated as cached and is looked up again on the next call.
	 */
	private static int cachedCpuCount = -1;
	
	/**
	 * Ends every line with \n, including the last one, and uses the platform default charset; on
	 * an IOException it returns the text read so far and still closes the reader.
	 */
	private static String readStream(InputStream is){
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try{
			while((line = br.readLine()) != null){
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	private static String readCpuInfo(){
		String result = "Unknown";
		try{
			// Reads the child's stdout; if exec throws, "Unknown" is returned, while a read
			// failure yields partial text.
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			result = ReportUtil.readStream(process.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static int getCpuCoreCount() {
        if(cachedCpuCount > 0) return cachedCpuCount;

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Cache the number of cores (virtual CPU devices)
            cachedCpuCount = files.length;
        } catch(Exception e) {
            // Also reached when listFiles returns null for an unreadable directory, because
            // files.length then throws a NullPointerException.
            cachedCpuCount = Runtime.getRuntime().availableProcessors();
        }
        
        return cachedCpuCount;
	}
	
	private static int readIntFromFile(String path){
		int freq = 0;
		BufferedReader input;
		try {
			// Only the first line is parsed; a missing file, an empty file (readLine gives null,
			// so parseInt throws) or non-numeric text leaves the result at 0.
			input = new BufferedReader(new InputStreamReader(new FileInputStream(path)), 1000);
			String str = input.readLine();
			input.close();

			freq = Integer.parseInt(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freq;
	}
	
    public static int takeMinCpuFreq() {  
    	// Comes from cpu0 only, in kHz as cpufreq reports it; 0 when unreadable.
    	String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    	return ReportUtil.readIntFromFile(path);
    }
	
    private static int getVersionCode(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try
        {
            // ---get the package info---
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    private static String getAppName(Context context){
    	PackageManager packageManager = null;  
	    ApplicationInfo applicationInfo = null;  
	    try {  
	        packageManager = context.getPackageManager();  
	        applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);  
	    } catch (PackageManager.NameNotFoundException e) {  
	        applicationInfo = null;  
	    }  
	    String applicationName =  
	        (String) packageManager.getApplicationLabel(applicationInfo);  
	    return applicationName;  
    }
	
	private static StringBuffer buildDeviceInfo(Context context){
		final String strCrlf = "\n";
		StringBuffer deviceInfo = new StringBuffer();
		try{
			deviceInfo.append("Product:").append("RecordDemo").append(strCrlf);
			deviceInfo.append("appname:").append(getAppName(context)).append(strCrlf);
			// SDKVersion holds the app's own versionCode, not the Android API level; the same
			// number is appended again below as versionCode.
			deviceInfo.append("SDKVersion:").append(getVersionCode(context)).append(strCrlf);

			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);

			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.append("versionName:").append(versionName).append(strCrlf);
				deviceInfo.append("versionCode:").append(versionCode).append(strCrlf);
			}
		} catch (Exception e) {	}
		
		// Each field prints as name:value; fields whose get(null) throws, such as instance fields,
		// or whose value is null, so that toString throws, are skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.append(field.getName()).append(":").append(field.get(null).toString()).append(strCrlf);
			} catch (Exception e) {	}
		}
		
		deviceInfo.append("CPU INFO:").append(strCrlf);
		// readCpuInfo output already ends with \n, so no separator is added before the next line.
		deviceInfo.append(ReportUtil.readCpuInfo());
		deviceInfo.append("CPU CORE NUM:").append(getCpuCoreCount()).append(strCrlf);
		deviceInfo.append("CPU MIN FREQ:").append(ReportUtil.takeMinCpuFreq()).append(strCrlf);
		deviceInfo.append("CPU MAX FREQ:").append(ReportUtil.readIntFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")).append(strCrlf);
		deviceInfo.append(strCrlf).append(strCrlf).append("Memory Info:").append(strCrlf);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();  
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
		activityManager.getMemoryInfo(outInfo);  
		long totalMemory = outInfo.totalMem;
		long availMemory = outInfo.availMem;

		// formatFileSize turns byte counts into short human-readable sizes for the context's
		// locale.
		String totalMem = Formatter.formatFileSize(context, totalMemory);
		String availMem = Formatter.formatFileSize(context, availMemory);

		deviceInfo.append("TotalMemory:").append(totalMem).append(strCrlf);
		deviceInfo.append("AvailMemory:").append(availMem).append(strCrlf);
		return deviceInfo;
	}
	
    public static void sendReport(Context context,
    		long recordTime,
    		String videoResolution,
    		float fpsAvg,
    		int fpsMax,
    		int fpsMin,
    		int maxLeaveSize,
    		boolean isFrontCamera,
    		String ndk_abi,
    		int rotate,
    		String preset) {
    	final String strCrlf = "\n";

    	String url = FEEDBACK_URL;
    	if(!TextUtils.isEmpty(url)){
    		StringBuffer reportInfo = buildDeviceInfo(context);
    		reportInfo.append(strCrlf).append(strCrlf).append(strCrlf);
    		
    		reportInfo.append("Camera:").append(isFrontCamera?"FrontCamera":"BackCamera");
    		reportInfo.append(strCrlf).append("Resolution:").append(videoResolution).append(strCrlf);
    		reportInfo.append("Rotate:").append(rotate);
    		reportInfo.append(strCrlf).append("Time:");
    		StringBuffer sb = new StringBuffer();
    		// recordTime is treated as seconds: 605 gives minute 10 and second 5, printed as
    		// "10:05", and 65 prints as "01:05"; minutes above 99 print with more than two digits.
    		int minute = (int)(recordTime/60);
    		int second = (int)(recordTime%60);
    		if(minute>=10){
    			sb.append(minute);
    		} else {
    			sb.append("0").append(minute);
    		}
    		sb.append(":");
    		if(second>=10){
    			sb.append(second);
    		} else {
    			sb.append("0").append(second);
    		}
    		reportInfo.append(sb.toString()).append(strCrlf);
    		reportInfo.append("FPS AVG:").append(fpsAvg).append(" Min:").append(fpsMin).append(" Max:").append(fpsMax);
    		reportInfo.append(strCrlf).append("Max Leave Size:").append(maxLeaveSize).append(strCrlf);
    		reportInfo.append("Preset:").append(preset).append(strCrlf);
    		reportInfo.append("NDK ABI:").append(ndk_abi).append(strCrlf);
    		// sendReport returns before the post runs, and the caller never learns whether sending
    		// worked.
    		new Thread(new ReportSender(context, reportInfo)).start();
    	}
    }
}
