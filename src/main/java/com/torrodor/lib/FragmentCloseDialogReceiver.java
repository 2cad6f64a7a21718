package com.torrodor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ACTION_CLOSE_SYSTEM_DIALOGS (關閉系統home): when the system dialogs close because
 * the home key was pressed, the owning CustomFragmentActivity leaves through removeAllPackage.
 */
final class FragmentCloseDialogReceiver extends BroadcastReceiver {

	final CustomFragmentActivity activity;

	FragmentCloseDialogReceiver(CustomFragmentActivity activity){

		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		if("homekey".equals(intent.getStringExtra("reason"))){

			activity.log("homekey");
			activity.removeAllPackage();
		}
	}
}
