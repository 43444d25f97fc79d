/*
 * Factories for ESC/POS byte sequences. Each call returns a new array that the caller may change
 * or concatenate, and int arguments are cast to byte, so only their low 8 bits are sent.
 */
package com.meltatia.sdk.printer.impl;

/** The ESC/POS commands the printer is driven with. */
public class PrinterCommand {
	private static final byte ESC = 0x1B;
	private static final byte FS = 0x1C;
	private static final byte GS = 0x1D;

	/** ESC @: clears the print buffer and the format. */
	public static byte[] getCmdClear() {
		// Sending this also resets bold, size and alignment, so it belongs before the format
		// commands, not after them.
		return new byte[] { ESC, '@' };
	}

	/** LF: prints the line and feeds one line. */
	public static byte[] getCmdLf() {
		return new byte[] { 0x0A };
	}

	/** GS V 66 0: feeds to the cutter and cuts. */
	public static byte[] getCmdCutPaper() {
		// Byte 66 selects the feed-and-cut form; the final 0 is the extra feed amount.
		return new byte[] { GS, 'V', 66, 0 };
	}

	/** ESC E n: bold off (0) or on (1). */
	public static byte[] getCmdBold(int n) {
		return new byte[] { ESC, 'E', (byte) n };
	}

	/** GS B n: white on black off (0) or on (1). */
	public static byte[] getCmdReverse(int n) {
		return new byte[] { GS, 'B', (byte) n };
	}

	/** ESC { n: upside-down printing off (0) or on (1). */
	public static byte[] getCmdInversion(int n) {
		return new byte[] { ESC, '{', (byte) n };
	}

	/** ESC ! n with font B and emphasis: the small bold font. */
	public static byte[] getCmdBoldFontSmall() {
		return new byte[] { ESC, '!', 0x09 };
	}

	/** ESC ! n with font A and emphasis: the medium bold font. */
	public static byte[] getCmdBoldFontMedium() {
		return new byte[] { ESC, '!', 0x08 };
	}

	/** FS M n: the printer's small (1) or normal (0) Chinese font. */
	public static byte[] getCmdSmallFontCN(int n) {
		return new byte[] { FS, 'M', (byte) n };
	}

	/** ESC M n: font B, the small one (1), or font A (0). */
	public static byte[] getCmdSmallFontEN(int n) {
		return new byte[] { ESC, 'M', (byte) n };
	}

	/** GS ! n: width times (n >> 4) + 1, height times (n & 0x0F) + 1. */
	public static byte[] getCmdFontSize(int n) {
		// Example: n = 0x11 doubles both width and height, and n = 0x01 doubles the height only.
		return new byte[] { GS, '!', (byte) n };
	}

	/** ESC a n: align left (0), center (1) or right (2). */
	public static byte[] getCmdAlignType(int n) {
		return new byte[] { ESC, 'a', (byte) n };
	}

	/** GS k m: prints barcode system m; the data follows. */
	public static byte[] getBarcode(int m) {
		// For m = 73, CODE128, ByteUtil.generateDataForCode128 builds the data to append.
		return new byte[] { GS, 'k', (byte) m };
	}

	/** GS H n: the barcode's text none (0), above (1), below (2) or both (3). */
	public static byte[] getBarcodeHRILocation(int n) {
		return new byte[] { GS, 'H', (byte) n };
	}
}
