/*
 * Turns a bitmap into a single GS v 0 raster command, one bit per dot with the most significant
 * bit leftmost, and sends it to the native printer in one write.
 */
package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.Debug;

/** Prints bitmaps on the native printer as GS v 0 raster images. */
public class PrinterBitmapUtil {
	/** Dots in a line of the native printer. */
	public static final int PAPER_WIDTH = 384;

	/**
	 * The GS v 0 command of a bitmap placed left dots from the margin below top blank rows; a
	 * pixel prints when it is opaque and not light.
	 */
	public static byte[] getRasterCommand(Bitmap bitmap, int left, int top, int paperWidth) {
		// Clipped width in dots: a bitmap 100 wide at left 300 on 384-dot paper gives a width of
		// 384 and 48 bytes a row, so the loop bound drops its last 16 columns.
		int width = Math.min(left + bitmap.getWidth(), paperWidth);
		int xBytes = (width + 7) / 8;
		int height = top + bitmap.getHeight();
		// 8 header bytes, then xBytes times height bytes. The rows above top stay zero and print
		// blank, and byte 3 stays 0, which is normal scale.
		byte[] command = new byte[8 + xBytes * height];
		command[0] = 0x1D;
		command[1] = 'v';
		command[2] = '0';
		command[4] = (byte) xBytes;
		command[5] = (byte) (xBytes >> 8);
		command[6] = (byte) height;
		command[7] = (byte) (height >> 8);
		int[] row = new int[bitmap.getWidth()];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
			for (int x = 0; x < row.length && left + x < width; x++) {
				int p = row[x];
				if (Color.alpha(p) > 128 && (Color.red(p) < 128 || Color.green(p) < 128 || Color.blue(p) < 128)) {
					int dot = left + x;
					// Dot 10 sets bit 0x80 >> 2 = 0x20 of byte 1 in its row.
					command[8 + (top + y) * xBytes + dot / 8] |= 0x80 >> (dot % 8);
				}
			}
		}
		return command;
	}

	/** Prints the bitmap; clipToPaper cuts what passes the right edge of the paper. */
	public static void printBitmap(Bitmap bitmap, int left, int top, boolean clipToPaper) throws DeviceException {
		Debug.debug("<<<<<printBitmap left=" + left + ",top=" + top);
		byte[] command = getRasterCommand(bitmap, left, top, clipToPaper ? PAPER_WIDTH : Integer.MAX_VALUE);
		int result = PrinterInterface.write(command, command.length);
		if (result < 0) {
			AbstractDevice.throwsExceptionByErrorResult(result);
		}
		Debug.debug("printBitmap>>>>>");
	}
}
