package com.torrodor.module;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * 从服务器接收图片
 * 
 */
final class ImageResultCallback implements Handler.Callback
{

	/** 执行的回调操作 */
	private final C_imageProcessor.DownLoadComplete callback;
	/** 图片的http */
	private final String url;

	/**
	 * 初始化内部变数
	 * @param requestURL
	 *            图片的http
	 * @param caller
	 *            执行的回调操作
	 */
	ImageResultCallback(C_imageProcessor.DownLoadComplete caller,
			String requestURL)
	{
		// A what of 0 carries a Bitmap in obj, and a what of 1 means the load failed.
		this.callback = caller;
		this.url = requestURL;
	}

	/**
	 * 处理服务器回应的图片。如果成功,触发 callback.loadedImage。如果失败,触发 callback.loadFail。
	 * @param msg
	 *            回應。msg.obj 是图片。
	 * @return 总是 false
	 */
	@Override
	public final boolean handleMessage(Message msg)
	{
		// 裝載成功
		if (msg.what == 0 && callback != null)
		{
			// 取得連結圖片
			Bitmap bitmap = (Bitmap) msg.obj;
			// 觸發 callback
			callback.loadedImage(url, bitmap);
		}
		// 裝載失敗
		else if (msg.what == 1 && callback != null)
		{
			callback.loadFail(url);
		}
		// Returning false lets the Handler run its own handleMessage as well. Other what values,
		// or a null callback, do nothing.
		return false;
	}

}
