/*
 * Hex encoding of byte arrays for logs and text output.
 */
package com.meltatia.sdk.util;

public class ByteConvertStringUtil {
	/** Two hex digits a byte, no separators. */
	public static String bytesToHexString(byte[] data, boolean upperCase) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask turns byte -1 into 255, which prints as ff or FF.
			hex.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
