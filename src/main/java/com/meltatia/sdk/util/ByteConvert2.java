/*
 * Array trimming helper built on Arrays.copyOf.
 */
package com.meltatia.sdk.util;

import java.util.Arrays;

public class ByteConvert2 {
	/** The first length bytes of data. */
	public static byte[] subByteArray(byte[] data, int length) {
		// A longer length pads with zero bytes, and a negative one throws.
		return Arrays.copyOf(data, length);
	}
}
