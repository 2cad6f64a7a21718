package com.galnovio.media.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The install's UUID and an MD5 helper for the report check value.
 */
final class PublicUtil {

	/**
	 * A random UUID made on first use and kept in the preferences, so every report of this install
	 * carries the same one.
	 */
	static String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("galnovio_media", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	/**
	 * 32 lower-case hex digits.
	 */
	static String getMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
