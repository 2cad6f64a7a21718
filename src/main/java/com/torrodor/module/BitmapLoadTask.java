package com.torrodor.module;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 从InputStream引入图片,并调整大小。
 * 
 */
final class BitmapLoadTask implements Runnable {

	/** InputStream源的路径 */
	private final String path;
	/** 图片调整大小率 (0 = 实际大小) */
	private final float scale;
	/** 连接服务器回应处理 */
	private final Handler handler;

	/**
	 * 初始化内部变数
	 * @param path
	 *            InputStream源的路径
	 * @param scale
	 *            图片调整大小率 (0 = 实际大小)
	 * @param handler
	 *            连接服务器回应处理
	 */
	BitmapLoadTask(String path, float scale, Handler handler) {
		this.path = path;
		// 调整后的尺寸率
		this.scale = scale;
		// 连接服务器回应处理
		this.handler = handler;
	}

	/**
	 * 引入图片
	 * @catch IOException 连接服务器异常/引入InputStream
	 */
	@Override
	public final void run() {
		// A new Message has what 0, which the result callbacks read as success. Any IOException
		// sends what 1 instead.
		try {
			// 引入来源的位元组
			byte[] liu = C_imageProcessor.loadStream(path);
			// 转换StreamReader以读取位元阵列
			InputStream imageFile = new ByteArrayInputStream(liu);
			// 引入图片缩小比例
			int rate = C_imageProcessor.getImagespecifiedSizeNarrowScale(imageFile, scale);
			// The size probe has read the stream. reset moves a ByteArrayInputStream back to its
			// mark, which is the start unless mark was called, so decoding reads every byte.
			try {
				// 重置InputStream位置（回复读取原点）
				imageFile.reset();
			} catch (IOException e) {
				System.out.println(e);
				// 由于无法回复读取原点,重读InputStream
				imageFile = new ByteArrayInputStream(liu);
			}
			// 从InputStream引入图片
			Bitmap bit_map = C_imageProcessor.getAgileBitmap(imageFile, rate);
			// 把图片存入暂存区
			C_imageProcessor.setBufferBitmap(bit_map, path, "_SampleSize",
					rate);
			// 创建触发讯息
			Message message = new Message();
			// 将图片写入触发讯息内容
			message.obj = bit_map;
			// 触发图片引入完毕讯息
			handler.sendMessage(message);
		} catch (IOException e1) {
			// 连线服务器异常/引入InputStream
			System.out.println(e1);
			// 触发连线服务器异常讯息
			handler.sendEmptyMessage(1);
		}
	}
}
