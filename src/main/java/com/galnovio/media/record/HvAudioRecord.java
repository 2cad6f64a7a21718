/*
 * Records stereo 16-bit PCM from the microphone on a background thread and passes each chunk read
 * to a listener. start launches the read loop, and pause clears the flag and the thread reference
 * so the loop ends. stop also releases the recorder; reads and the release share the object lock,
 * so a read never runs on a released recorder.
 */
package com.galnovio.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 音频录音封装
 */
public class HvAudioRecord {

	private OnAudioRecordListener listener;
	private AudioRecord audioRecord;
	private int bufferSize;
	private byte buffer[];
	private volatile boolean recording = false;
	private volatile Thread thread;

	public interface OnAudioRecordListener {
		void onRecord(byte[] data, int len);
	}

	public HvAudioRecord(int rate) {
		bufferSize = AudioRecord.getMinBufferSize(rate,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		buffer = new byte[bufferSize];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	public void setOnRecordListener(OnAudioRecordListener listener) {
		this.listener = listener;
	}

	public boolean isRecording() {
		return recording;
	}

	public void start() {
		if (thread == null) {
			recording = true;
			thread = new Thread(new RecordLoop());
			thread.start();
		}
	}

	public void pause() {
		if (thread != null) {
			recording = false;
			thread = null;
			audioRecord.stop();
		}
	}

	public void stop() {
		pause();

		synchronized (this) {
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	private final class RecordLoop implements Runnable {

		@Override
		public final void run() {
			synchronized (HvAudioRecord.this) {
				if (audioRecord != null)
					audioRecord.startRecording();
			}

			// Comparing against thread lets a loop left over from pause exit even after start has
			// launched a new one.
			while (recording && thread == Thread.currentThread()) {
				if (audioRecord != null) {
					int len;
					byte[] data;
					synchronized (HvAudioRecord.this) {
						if (audioRecord == null)
							continue;
						len = audioRecord.read(buffer, 0, bufferSize);
						// The copy lets the listener keep the data while buffer is reused; only
						// the first len bytes are valid, and len can be below bufferSize.
						data = buffer.clone();
					}

					if (listener != null)
						listener.onRecord(data, len);
				}
			}
		}
	}
}
