/*
 * Byte array joining and CODE128 barcode payload encoding.
 */
package com.meltatia.sdk.util;

import java.io.ByteArrayOutputStream;

public class ByteUtil {
	public static byte[] concat(byte[] first, byte[] second) {
		// A null argument throws NullPointerException; empty arrays are accepted.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * The data of a CODE128 barcode (GS k 73): an even count of digits in code set C, two digits
	 * a byte after "{C"; anything else in code set B after "{B", with "{" sent as "{{".
	 */
	public static byte[] generateDataForCode128(byte[] data) {
		// Code set C is used only when every byte is a digit and the count is even: "1234" gives
		// {C followed by the bytes 12 and 34. "123" and "12a{" use code set B, the latter as
		// {B12a{{, and empty input also takes code set B.
		boolean digits = data.length > 0 && data.length % 2 == 0;
		for (byte b : data) {
			digits &= b >= '0' && b <= '9';
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('{');
		if (digits) {
			out.write('C');
			for (int i = 0; i < data.length; i += 2) {
				out.write((data[i] - '0') * 10 + data[i + 1] - '0');
			}
		} else {
			out.write('B');
			for (byte b : data) {
				if (b == '{') {
					out.write('{');
				}
				out.write(b);
			}
		}
		return out.toByteArray();
	}
}
