/*
 * Turns a string into a lowercase hex message digest or into Base64 text, chosen by one of the
 * type_ constants. Only the Base64 case can be reversed, since digests are one-way. An unknown
 * type string gives null, and a null type throws NullPointerException. Input bytes come from the
 * platform default charset.
 */
package com.torrodor.tools;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	/**
	 *    Encode type.
         */
        	public static final String type_BASE64  = "BASE64";
	public static final String type_MD2	 = "MD2";
	public static final String type_MD5	 = "MD5";
	public static final String type_SHA_1	 = "SHA-1";
	public static final String type_SHA_224	 = "SHA-224";
	public static final String type_SHA_256	 = "SHA-256";
	public static final String type_SHA_384	 = "SHA-384";
	public static final String type_SHA_512	 = "SHA-512";
	
	public static String getEncryptedData(String algorithm ,String source)
	{
		if(algorithm.equals(type_MD2) || 
		   algorithm.equals(type_MD5) || 
		   algorithm.equals(type_SHA_1) || 
		   algorithm.equals(type_SHA_224) || 
		   algorithm.equals(type_SHA_256) || 
		   algorithm.equals(type_SHA_384) || 
		   algorithm.equals(type_SHA_512))
		{
			return digest(algorithm, source);
		}
		else if(algorithm.equals(type_BASE64))
		{
			// Base64.DEFAULT wraps long output into lines and ends it with a newline, so callers
			// comparing the result must allow for that.
			return Base64.encodeToString(source.getBytes(), Base64.DEFAULT);
		}
		
		return null;
	}
	
	public static String getDecryptedData(String algorithm ,String source)
	{
		if(algorithm.equals(type_BASE64))
		{
			// Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
			return new String(Base64.decode(source.getBytes(), Base64.DEFAULT));
		}
		
		return null;
	}
	
	private static String digest(String algorithm ,String source)
	{
		try {
			java.security.MessageDigest md = 
				java.security.MessageDigest.getInstance(algorithm);
			md.update(source.getBytes());
			byte[] d = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++) 
			{
			    // Masking maps a negative byte to 0 through 255. Values up to 15 get a leading
			    // zero so each byte is always two characters, e.g. 10 gives "0a" and 255 gives
			    // "ff"; MD5's 16 bytes therefore give 32 characters.
			    int v = d[i] & 0xFF;
			    String hex = Integer.toHexString(v);
			    if (v > 15) 
			    {
			    	sb.append(hex);
			    }
			    else
			    {
			    	sb.append("0" + hex);
			    }
			}
			
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// An algorithm the runtime does not provide is logged and yields null.
			e.printStackTrace();
		}
		
		return null;
	}
}
