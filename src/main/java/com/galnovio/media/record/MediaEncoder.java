package com.galnovio.media.record;

/**
 * 调用本地方法进行视频编码
 */
public class MediaEncoder {
	/**
	 * error() maps numeric codes to these constants by declaration order, so 0 is ERROR_UNKONWN;
	 * reordering or inserting changes every mapping.
	 */
	public enum ErrorCode {
		ERROR_UNKONWN, ERROR_NOT_FOUND_FORMAT, ERROR_NOT_FOUND_CODEC, ERROR_FAILED_ALLOCATE_MEMORY, ERROR_FAILED_CREATE_FILE, ERROR_FAILED_WRITE_HEADER, ERROR_FAILED_ENCODED, ERROR_FAILED_WRITE_FRAME, ERROR_FAILED_WRITE_TRAILER,
	}

	public interface OnRecordListener {
		void onComplete();

		void onError(ErrorCode code, String message);
	}

	static {
		// Loaded when the class initialises; without the library every native method below throws
		// UnsatisfiedLinkError.
		System.loadLibrary("HVVideo");
	}

	private OnRecordListener recordListener;

	/**
	 * 完成
	 */
	public void complete() {
		if (recordListener != null) {
			recordListener.onComplete();
		}
	}

	/**
	 * 错误
	 * 
	 * @param errorNo
	 *            错误代码
	 * @param message
	 *            错误信息
	 */
	public void error(int errorNo, String message) {
		if (recordListener != null) {
			// With a listener set, codes outside 0 to 8 throw ArrayIndexOutOfBoundsException.
			recordListener.onError(ErrorCode.values()[errorNo], message);
		}
	}

	public void setOnRecordListener(OnRecordListener recordListener) {
		this.recordListener = recordListener;
	}

	/**
	 * 编码初始化
	 * 
	 * @param width
	 *            编码宽度
	 * @param height
	 *            编码高度
	 * @param bitrate
	 *            比特率
	 * @param preset
	 *            质量 faster,veryfast,superfast,ultrafast
	 * @param sampleRate
	 *            音频采样率
	 * @param channels
	 *            音频通道数
	 * @param fps
	 *            帧率
	 * @param path
	 *            保存路径
	 */
	public native int init(int width, int height, int bitrate, String preset,
			int sampleRate, int channels, int fps, String path);

	/**
	 * 编码视频
	 * 
	 * @param data
	 *            编码数据
	 * @param nTimeSpan
	 *            编码时间
	 */
	public native void encodeVideo(byte[] data, long nTimeSpan);

	/**
	 * 编码音频
	 * 
	 * @param data
	 *            编码数据
	 * @param len
	 *            编码长度
	 */
	public native void encodeAudio(byte[] data, int len);

	/**
	 * 获取缓存剩余尺寸
	 * 
	 * @return 返回剩余缓存容量
	 */
	public native int getLeaveSize();

	/**
	 * 获取最大缓存尺寸
	 * 
	 * @return 返回最大缓存容量
	 */
	public native int getMaxLeaveSize();

	/**
	 * 停止编码
	 */
	public native void stop();

	/**
	 * 获取当前平台
	 * 
	 * @return 返回当前平台标识
	 */
	public native String getABI();

}
