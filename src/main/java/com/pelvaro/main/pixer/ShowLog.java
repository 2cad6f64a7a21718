/*
 * Logging entry points take a message, and one also takes a source tag; both method bodies are
 * empty.
 */
package com.pelvaro.main.pixer;

public class ShowLog {
	private static final String debugTag = "TorroDor";
	private static final boolean debugLog = false;
	public static void logShow(final String showMessage) {
	}
	public static void logShowFrom(final String showMessage, final String sourceClassTag) {
	}
}
