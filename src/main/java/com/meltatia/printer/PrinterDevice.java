/*
 * Receipt printer contract: after open, content goes out as text with an optional Format, as
 * bitmaps, barcodes, raw ESC/POS bytes or HTML, and close ends the session. HTML can also be
 * turned into an image without printing it.
 */
package com.meltatia.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.meltatia.DeviceException;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;

/** The receipt printer. queryStatus gives 0 when the printer is ready and 1 otherwise. */
public interface PrinterDevice {
	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	void printText(String message) throws DeviceException;

	void printText(Format format, String message) throws DeviceException;

	void printlnText(String message) throws DeviceException;

	void printlnText(Format format, String message) throws DeviceException;

	int sendESCCommand(byte[] escData) throws DeviceException;

	byte[] queryESC(byte[] escData, int expectLength, int timeoutMs) throws DeviceException;

	int queryStatus() throws DeviceException;

	int queryVoltage(int[] standard, int[] current) throws DeviceException;

	void cutPaper() throws DeviceException;

	void printBitmap(Bitmap bitmap) throws DeviceException;

	void printBitmap(Format format, Bitmap bitmap) throws DeviceException;

	/** Types 0-8: UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR, CODE93, CODE128. */
	void printBarcode(Format format, int type, String barcodeStr) throws DeviceException;

	/**
	 * A Format holding the printer's defaults, usable as a starting point for the text calls.
	 */
	Format getDefaultParameters() throws DeviceException;

	/**
	 * The outcome arrives through the listener: onFinishPrinting with 0 or a DeviceException code,
	 * and onGet with the rendered bitmap for convertHTML2image.
	 */
	void printHTML(String html, PrinterHtmlListener listener) throws DeviceException;

	void printHTML(Context context, String html, PrinterHtmlListener listener) throws DeviceException;

	void convertHTML2image(String html, PrinterHtmlListener listener) throws DeviceException;

	void convertHTML2image(Context context, String html, PrinterHtmlListener listener) throws DeviceException;
}
