/*
 * Splits a negative driver result into its errno part and its device part, both returned negative.
 */
package com.meltatia.sdk.util;

/**
 * A negative driver result is -(device code << 16 | errno): the Linux errno in its low 16 bits,
 * the device's own code above it.
 */
public class ErrorCode {
	/** The errno part of a negative driver result, negative: -(0x21 << 16 | 110) gives -110. */
	public static int transfer2SoftWareErrorCode(int result) {
		// Negating first makes the value positive before the mask, so the low bits are the errno
		// itself.
		return -(-result & 0xFFFF);
	}

	/** The device part of a negative driver result, negative: -(83 << 16 | 5) gives -83. */
	public static int transfer2HardWareErrorCode(int result) {
		return -(-result >> 16);
	}
}
