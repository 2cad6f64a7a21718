/*
 * Both logging calls accept a message and discard it, writing nothing.
 */
package com.torrodor.lib;

public class DebugLog {
	public static void logShowFrom(String m,String from){
	}
	public static void logShow(String m){
	}
}
