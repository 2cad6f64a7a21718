/*
 * Describes a recording setting (name, frame size, frame rate, encoder preset, audio sample rate
 * and channels) and builds the list of settings a camera's sizes allow. Frame rate and preset for
 * each resolution come from the private "data" preferences, keyed by the vertical resolution, with
 * built-in defaults. The static setters store tuned values back under the same keys. Audio starts
 * at 44100 Hz stereo.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 录影配置
 */
public class MediaProfile {
	private String name;
	private int width;
	private int height;
	private int rate;
	private String preset;
	private int sampleRate;
	private int channels;

	private MediaProfile(String name, int width, int height, int rate,
			String preset) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.rate = rate;
		this.preset = preset;

		this.sampleRate = 44100;
		this.channels = 2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void getHeight(int height) {
		this.height = height;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getPreset() {
		return preset;
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	@Override
	public String toString() {
		return "Name:" + name + " Width:" + width + " Height:" + height
				+ " Rate:" + rate + " Preset:" + preset + " SampleRate:"
				+ sampleRate + " Channels:" + channels;
	}

	/**
	 * Matches only exact width and height pairs; a null list yields false.
	 */
	private static boolean containsSize(int width, int height,
			List<Camera.Size> sizes) {
		if (sizes != null) {
			for (Camera.Size size : sizes)
				if (size.width == width && size.height == height)
					return true;
		}
		return false;
	}

	/**
	 * 480P is added before 720P, so a camera offering both 640x480 and 1280x720 gets two profiles
	 * in that order; an empty list is returned when none of the checked sizes match.
	 */
	public static List<MediaProfile> getSupportedMediaProfiles(Context context,
			List<Camera.Size> sizes) {
		List<MediaProfile> profiles = new ArrayList<MediaProfile>();

		if (containsSize(640, 480, sizes))
			profiles.add(new MediaProfile("480P", 640, 480, getRateByPro(
					context, 480), getPresetByPro(context, 480)));
		if (containsSize(1280, 720, sizes))
			profiles.add(new MediaProfile("720P", 1280, 720, getRateByPro(
					context, 720), getPresetByPro(context, 720)));
		if (containsSize(720, 480, sizes) && profiles.size() == 0)
			profiles.add(new MediaProfile("480P", 640, 480, getRateByPro(
					context, 480), getPresetByPro(context, 480)));

		return profiles;
	}

	private static boolean isSpecialDevice() {
		return Build.MODEL.equals("Redmi Note 2") || Build.MODEL.equals("HM NOTE 1LTE");
	}

	/**
	 * Reads Rate_<proc>. Without a stored value the default is 15 on the models isSpecialDevice
	 * checks, otherwise 18 for 1080 and 20 for any other proc, so 720 gives 20.
	 */
	public static int getRateByPro(Context context, int proc) {
		SharedPreferences preferences = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		return preferences.getInt("Rate_" + proc, isSpecialDevice() ? 15
				: (proc == 1080) ? 18 : 20);
	}

	public static void setFpsByPro(Context context, int proc, int value) {
		SharedPreferences preferences = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Writes the same Rate_ key that getRateByPro reads; commit writes synchronously before
		// returning.
		preferences.edit().putInt("Rate_" + proc, value).commit();
	}

	/**
	 * Default preset: veryfast on the special models and for 720, ultrafast for 1080, faster
	 * otherwise, so 480 yields faster.
	 */
	public static String getPresetByPro(Context context, int proc) {
		SharedPreferences preferences = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		return preferences.getString(
				"Preset_" + proc,
				isSpecialDevice() ? "veryfast"
						: (proc == 720) ? "veryfast"
								: (proc == 1080) ? "ultrafast" : "faster");
	}

	/**
	 * Stores the preset one step faster than value, so veryfast becomes superfast; ultrafast and
	 * any unrecognized string are stored unchanged. value must not be null because equals is
	 * called on it.
	 */
	public static void setPresetByProNext(Context context, int proc,
			String value) {
		SharedPreferences preferences = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		if (value.equals("faster")) {
			value = "veryfast";
		} else if (value.equals("veryfast")) {
			value = "superfast";
		} else if (value.equals("superfast")) {
			value = "ultrafast";
		}
		preferences.edit().putString("Preset_" + proc, value).commit();
	}
}
