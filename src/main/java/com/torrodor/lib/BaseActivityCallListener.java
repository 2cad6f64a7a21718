package com.torrodor.lib;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Logs through the owning BaseDeviceActivity (once named BaseActivity) when a call starts ringing; other call states are ignored.
 */
final class BaseActivityCallListener extends PhoneStateListener {

	final BaseDeviceActivity activity;
	
	BaseActivityCallListener(BaseDeviceActivity activity){
		
		this.activity = activity;
	}
	
	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		if(state == TelephonyManager.CALL_STATE_RINGING){
			
			activity.log("CALL_STATE_RINGING");
		}
	}
}
