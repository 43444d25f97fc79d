/*
 * Formats bytes as space-separated uppercase hex for log lines.
 */
package com.meltatia.sdk.util;

public class StringUtility {
	/** The first length bytes as hex separated by spaces, for the log. */
	public static String ByteArrayToString(byte[] data, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(String.format("%02X ", data[i] & 0xFF));
		}
		// trim drops the trailing space; a length of 0 yields "".
		return text.toString().trim();
	}
}
