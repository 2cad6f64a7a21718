/*
 * Posts a collected report to the feedback URL as form fields, together with the device model, a
 * device identifier from PublicUtil and a check value derived from both. It does its network work
 * on whichever thread runs it, and ReportUtil starts it on a new thread.
 */
package com.galnovio.media.tools;

import android.content.Context;
import android.os.Build;

import java.net.URISyntaxException;

final class ReportSender implements Runnable {

	private final StringBuffer report;
	private final Context context;
	
	ReportSender(Context context, StringBuffer report) {
		super();
		this.context = context;
		this.report = report;
	}

	@Override
	public final void run() {
		try {
			String manufacturer = Build.MODEL;
			String deviceInfo = PublicUtil.getUUID(context);
			String unique = manufacturer + "G/W"+ deviceInfo;
			// chk is the first 16 characters of PublicUtil.getMD5 over the bytes of model + "G/W"
			// + identifier.
			String chk = PublicUtil.getMD5(unique.getBytes()).substring(0,16);
			
			HttpWrapper wrapper = new HttpWrapper(ReportUtil.FEEDBACK_URL);
			wrapper.addPostValue("model", manufacturer);
			wrapper.addPostValue("deviceInfo", deviceInfo);
			wrapper.addPostValue("FbType", "video");
			wrapper.addPostValue("msg", report.toString());
			wrapper.addPostValue("chk", chk);
			wrapper.post();
			// The response is read only after a post without error.
			if (!wrapper.isError()){
				wrapper.getResponseString();
			}
		}catch(URISyntaxException e){
			e.printStackTrace();
		}
	}

}
