/*
 * Static helpers that make saved images visible to the media store: broadcasts that request a scan
 * of one file, a directory or all of external storage, an optional direct MediaStore insert, and a
 * debug dump of the first image row. No state is kept, and each method works only through the
 * Context it is given.
 */
package com.torrodor.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class PhotoScan {
	
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	/**
	 * MediaScannerConnection is used only when sending the mounted broadcast throws. With
	 * bAdd2Provider, filenames[0] is inserted as a JPEG row, so the array must be non-empty;
	 * errors there are printed and do not propagate.
	 */
	public static void scanGallery(Context context, String [] filenames, boolean bAdd2Provider){
		try
		{
			Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));			
		}
		catch (Exception e) {
			e.printStackTrace();
			MediaScannerConnection.scanFile(context, filenames, null, new MediaScanListener(context));
		}

		if(bAdd2Provider)
		{
			try
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filenames[0]);
			    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			    ContentResolver resolver = context.getContentResolver();
			    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				logShow("localContentResolver insert");			
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}				
	}
	
	/**
	 * The file path is wrapped as a file Uri for the scan broadcast; the call returns at once and
	 * does not wait for the scan.
	 */
	public static void scanFileAsync(Context ctx, String filePath) {
	    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    scanIntent.setData(Uri.fromFile(new File(filePath)));
	    ctx.sendBroadcast(scanIntent);
	}
	
	public static void scanDirAsync(Context ctx, String dir) {
	    Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
	    scanIntent.setData(Uri.fromFile(new File(dir)));
	    ctx.sendBroadcast(scanIntent);
	}
	
	/**
	 * Logs the column count, the row count and the path, name, MIME type and size of the first row
	 * only; a null cursor or an empty table is just logged.
	 */
	public static void queryContentProvider(Context context){
		   
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.SIZE
										   };
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		
		if(cursor == null)
		{
			logShow("cursor null");
		}
		else if (!cursor.moveToPosition(0))
		{
			logShow("moveToPosition return fails, maybe table not created!!!");
			cursor.close();
		}
		else
		{
			logShow( "colNum:" + cursor.getColumnCount() + ",rowNum:" +cursor.getCount() );
			String filePath = cursor.getString( (cursor.getColumnIndex(MediaStore.Images.Media.DATA)) );
			String file_name = cursor.getString( (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)) );
			String mimeType = cursor.getString( (cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)) );
			String sizeStr = cursor.getString( (cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) );
			logShow( "file_path: " + filePath );
			logShow( "file_name: " + file_name );
			logShow( "mime_type: " + mimeType );
			logShow( "file_size: " + sizeStr );	    						
			
			if (cursor != null)				
		        cursor.close();		    
		}		 
	}

	public static void logShow(String msg) {
		Log.d("TorroDor", msg);
	}
}
