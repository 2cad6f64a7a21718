/*
 * Reacts to an incoming ring by logging through the owning CustomFragmentActivity and then asking
 * it to remove all packages; other call states do nothing beyond the superclass call.
 */
package com.torrodor.lib;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CustomFragmentActivityCallListener extends PhoneStateListener {

	final CustomFragmentActivity activity;
	
	CustomFragmentActivityCallListener(CustomFragmentActivity activity){
		
		this.activity = activity;
	}
	
	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		if(state == TelephonyManager.CALL_STATE_RINGING){
			
			activity.log("CALL_STATE_RINGING");
			// Runs only after the log line, and only for the ringing state; repeated rings call it
			// again each time.
			activity.removeAllPackage();
		}
	}
}
