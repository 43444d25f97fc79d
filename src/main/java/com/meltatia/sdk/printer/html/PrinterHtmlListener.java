/*
 * Callback for HTML output: the print calls report a result code and the conversion calls deliver
 * a bitmap.
 */
package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;

/** Told the outcome of printHTML, or given the image of convertHTML2image. */
public interface PrinterHtmlListener {
	/** 0 when the HTML was printed, else the DeviceException code of the failure. */
	void onFinishPrinting(int result);

	void onGet(Bitmap bitmap);
}
