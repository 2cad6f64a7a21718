/*
 * Scan-completion callback: when the media scanner finishes a file, it logs the path and has
 * PhotoScan query the content provider with the context stored at construction.
 */
package com.torrodor.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 媒体扫描监听
 **/

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    private final Context context;

    MediaScanListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onScanCompleted(final String filepath, Uri uri) {
        PhotoScan.logShow("onScanCompleted path:" + filepath);
        PhotoScan.queryContentProvider(context);
    }
}
