package com.torrodor.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 圖片的取出、縮小、快取與寫入內部儲存體。The load tasks run on executor and report through a
 * Handler: what 0 with the Bitmap in obj, what 1 on failure.
 */
public class C_imageProcessor {

	/**
	 * 執行取出圖片的工作
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * 快取: key → 圖片, key + suffix → 縮小比例
	 */
	private static final Map<String, Bitmap> bufferBitmaps = new HashMap<String, Bitmap>();
	private static final Map<String, Integer> bufferSampleSizes = new HashMap<String, Integer>();

	/**
	 * 圖片取出完畢的回調
	 */
	public interface DownLoadComplete {
		void loadedImage(String url, Bitmap bitmap);

		void loadFail(String url);
	}

	/**
	 * 取出來源(網址)的全部位元組
	 */
	static byte[] loadStream(String path) throws IOException {
		InputStream in = new URL(path).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * 縮小比例(inSampleSize),讓圖片的長邊不大於 size; size 0 = 實際大小(1)。This reads the
	 * stream to probe the size.
	 */
	static int getImagespecifiedSizeNarrowScale(InputStream in, float size) {
		if (size <= 0) {
			return 1;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		int rate = 1;
		while (longSide / (rate * 2) >= size) {
			rate *= 2;
		}
		return rate;
	}

	/**
	 * 以縮小比例解碼圖片, null when the stream holds no image
	 */
	static Bitmap getAgileBitmap(InputStream in, int rate) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = rate;
		return BitmapFactory.decodeStream(in, null, options);
	}

	/**
	 * 把圖片存入快取
	 */
	static void setBufferBitmap(Bitmap bitmap, String key, String suffix, int rate) {
		if (bitmap == null) {
			return;
		}
		synchronized (bufferBitmaps) {
			bufferBitmaps.put(key, bitmap);
			bufferSampleSizes.put(key + suffix, rate);
		}
	}

	/**
	 * 寫入內部儲存體(檔名 name); imageType 1 = PNG, otherwise JPEG
	 */
	static void writeInsidePrivateImage(Activity activity, Bitmap bitmap, int imageType, String name) throws IOException {
		OutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			bitmap.compress(imageType == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}
}
