/*
 * Runs on the thread started by DeviceInfo.reportBug: reads the device file, computes a checksum
 * over it, and posts it with the user's message as name-value pairs.
 */
package com.torrodor.smartphone;

import android.content.Context;

import com.torrodor.lib.DebugLog;
import com.torrodor.tools.EncryptUtil;
import com.torrodor.tools.WebService;

import java.io.File;

final class FeedbackSender implements Runnable {
	
	private final String message;
	private final Context context;
	
	FeedbackSender(String message, Context context)
	{
		this.message = message;
		this.context = context;
	}
	
	@Override
	public final void run() {
		final String deviceInfo = "\n" + DeviceInfo.readFile(new File(DeviceInfo.deviceFilePath));
		// Checksum: first 16 hex chars of the MD5 over app name, salt and payload
		final String sign = 
				EncryptUtil.getEncryptedData("MD5", "Lumora" + "YOUR_SALT" + deviceInfo).substring(0, 16);
		
		final String[][] array = {
			new String[] {"model", "Lumora"},
			new String[] {"deviceInfo", deviceInfo},
			new String[] {"userMsg", message},
			new String[] {"chk", sign}
		};
		// The returned value is only logged; reportBug gives its caller no way to see it.
		final Object r = WebService.getHttpData(
				context, "https://app.example/feedback.php", array);
		DebugLog.logShow("回傳值:" + r);
	}
	
}
