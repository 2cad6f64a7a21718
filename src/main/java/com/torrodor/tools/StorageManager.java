/*
 * Reports sizes in bytes of external storage, the data partition and the system root partition.
 * Each method queries StatFs for one directory and multiplies block size by a block count. The
 * external-storage methods return -1 when the media isn't mounted. readSystem and showSDInfo only
 * write formatted figures to the log under the TorroDor tag.
 */
package com.torrodor.tools;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

public class StorageManager {

	public static long getSDTotalSize() {
		long Size = 0;
		// Only the MEDIA_MOUNTED state is measured; read-only mounts and every other state give
		// -1. StatFs exceptions are not caught here, unlike in getSDAvaliableSize.
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long totalBlocks = stat.getBlockCountLong();
			// The multiplication is done in long, so large volumes stay exact; for example,
			// 4096-byte blocks times 30,000,000 blocks gives 122,880,000,000 bytes.
			Size = totalBlocks * blockSize;
		} else
			Size = -1;
		return Size;
	}

	public static long getSDAvaliableSize() {
		// -1 stays the result when the media is not mounted or any exception is thrown while
		// querying it.
		long Size = -1;
		try {

			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSizeLong();
				// Available blocks count only what apps may use, which can be fewer than the free
				// blocks.
				long availableBlocks = stat.getAvailableBlocksLong();
				Size = availableBlocks * blockSize;
			} else
				Log.e("TorroDor", "Fail to access external storage not MEDIA_MOUNTED");

		} catch (Exception e) {
			Log.e("TorroDor", "Fail to access external storage", e);

		}
		return Size;
	}

	public static long getRomTotalSize() {
		// The data directory is the internal partition, so no mount check is made.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return (totalBlocks * blockSize);
	}

	public static long getRomAvailableSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return (availableBlocks * blockSize);
	}

	public static void readSystem(Activity activity) {
		// The root directory is the system partition. The method logs block size, block count and
		// total size, then the available block count and available size.
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		Log.d("TorroDor", "block大小:" + blockSize + ",block數目:" + totalBlocks + ",總大小:"
				+ Formatter.formatFileSize(activity, blockSize * totalBlocks));
		Log.d("TorroDor", "可用的block數目：:" + availableBlocks + ",可用大小:"
				+ Formatter.formatFileSize(activity, availableBlocks * blockSize));
	}

	public void showSDInfo(Activity activity) {
		// Each call to getSDAvaliableSize queries StatFs again, so the two logged available
		// figures can differ. A -1 result is passed to formatFileSize unchanged.
		Log.d("TorroDor", "總內存：" + Formatter.formatFileSize(activity, getSDTotalSize()) + "\n可用內存："
				+ Formatter.formatFileSize(activity, getSDAvaliableSize()));

		Log.d("TorroDor", "SDManager.getSDAvaliableSize():" + getSDAvaliableSize());
	}
}
