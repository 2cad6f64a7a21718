/*
 * Plays short sound effects through one SoundPool. addSound loads a raw resource and stores the
 * pool's sound id under a caller-chosen index; playSound and playLoopedSound look that index up;
 * stopLoopedSound stops a stream started by playLoopedSound. Volume follows the current
 * music-stream level. release frees the pool and must be the last call.
 */
package com.torrodor.tools;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundEffectManage {

	public static final int CAMERA_SHUTTER = 1;
	public static final int CAMERA_FOCUS = 2;
	public static final int CAMERA_FLASH = 3;
	public static final int CAMERA_ZOOM_IN = 4;
	public static final int CAMERA_ZOOM_OUT = 5;

	private Activity activity;
	private SoundPool soundPool;
	private AudioManager audioManager;
	private HashMap soundIds;
	private HashMap loopedStreamIds = new HashMap();

	public SoundEffectManage(Activity activity) {

		this.activity = activity;

		// At most four streams play at once, all on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIds = new HashMap();
		audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);

	}

	public void addSound(int Index, int SoundID) {
		// SoundPool loads asynchronously, so playing an index right after adding it may give no
		// sound until loading ends. Adding the same index twice replaces the earlier id.
		soundIds.put(Index, soundPool.load(activity, SoundID, 1));
	}

	public void playSound(int Index) {
		if (soundIds.containsKey(Index)) {
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Volume is the music stream's level as a fraction of its maximum; for example, level
			// 6 of 15 gives 0.4 for both channels.
			float volume = (streamVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// Priority 1, no repeat (loop 0) and normal playback rate 1.
			soundPool.play((Integer) soundIds.get(Index), volume, volume, 1, 0, 1);
		}
	}

	/**
	 * Calling this twice for the same index overwrites the stored stream id, so stopLoopedSound
	 * stops only the latest stream.
	 */
	public void playLoopedSound(int index) {
		if (soundIds.containsKey(index)) {
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float volume = (streamVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// A loop count of -1 repeats until stopped. The stream id is kept under the index, and
			// unknown indexes are ignored.
			loopedStreamIds.put(index, soundPool.play((Integer) soundIds.get(index), volume, volume, 1, -1, 1));
		}
	}

	public void stopLoopedSound(int index) {
		if (loopedStreamIds.containsKey(index)) {
			// remove returns the stream id and drops it from the map, so a second stop for the
			// same index does nothing.
			soundPool.stop((Integer) loopedStreamIds.remove(index));
		}
	}

	public void release() {
		// With soundIds empty, later play calls ignore every index.
		loopedStreamIds.clear();
		soundIds.clear();
		soundPool.release();
	}

}
