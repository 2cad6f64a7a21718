package com.torrodor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for SCREEN_ON and SCREEN_OFF; logs the screen state through the owning CustomActivity.
 */
final class CustomScreenReceiver extends BroadcastReceiver {

	final CustomActivity activity;

	CustomScreenReceiver(CustomActivity activity){

		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		activity.log(intent.getAction());
	}
}
