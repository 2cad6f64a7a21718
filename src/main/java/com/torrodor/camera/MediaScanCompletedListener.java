/*
 * Handles the end of a media scan: it logs the path and URI and, when the scan produced a URI,
 * broadcasts both new-picture intents carrying that URI from the activity.
 */
package com.torrodor.camera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener
{
	private final Activity activity;

	MediaScanCompletedListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onScanCompleted(String path, Uri uri)
	{
		CameraTools.log("path:" + path);
		CameraTools.log("uri:" + uri);
		// A null uri means the scan produced no media entry, so nothing is announced.
		if (uri == null)
		{
			return;
		}
		this.activity.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
		this.activity.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
	}
}
