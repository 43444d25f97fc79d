/*
 * Lays out HTML as black text on a white bitmap as wide as the paper. It then sends the bitmap as
 * one raster command to the native printer at 384 dots, writes it through the adapter service at
 * 576 dots, or hands it to the listener. The print paths catch DeviceException and report 0 or its
 * code through onFinishPrinting instead of throwing.
 */
package com.meltatia.sdk.printer.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.RemoteException;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.Debug;

/** Renders HTML with android.text.Html onto a bitmap, and prints it or hands it on. */
public class PrinterHtmlUtil {
	/** Dots in a line of the printer behind the adapter service. */
	private static final int ADAPTER_PAPER_WIDTH = 576;
	private static final float TEXT_SIZE = 24;

	public void printHTML(Context context, String html, PrinterHtmlListener listener) {
		Debug.debug("<<<<<printHTML native");
		int result = 0;
		try {
			PrinterBitmapUtil.printBitmap(render(html, PrinterBitmapUtil.PAPER_WIDTH), 0, 0, true);
		} catch (DeviceException e) {
			result = e.getCode();
		}
		finish(listener, result);
	}

	public void printHTML(Context context, String html, PrinterHtmlListener listener, IApiAdapterService service) {
		Debug.debug("<<<<<printHTML adapter");
		int result = 0;
		byte[] command = PrinterBitmapUtil.getRasterCommand(render(html, ADAPTER_PAPER_WIDTH), 0, 0, ADAPTER_PAPER_WIDTH);
		try {
			int written = service.write(command, command.length);
			if (written < 0) {
				AbstractDevice.throwsExceptionByErrorResult(written);
			}
		} catch (RemoteException e) {
			// A failed service call has no driver code, so it is reported as the general failure
			// -6.
			result = -6;
		} catch (DeviceException e) {
			result = e.getCode();
		}
		finish(listener, result);
	}

	public void convert2Image(Context context, String html, PrinterHtmlListener listener) {
		Debug.debug("<<<<<convert2Image");
		Bitmap bitmap = render(html, PrinterBitmapUtil.PAPER_WIDTH);
		// Rendered at the native 384-dot width whatever the printer; with a null listener the
		// image is simply discarded.
		if (listener != null) {
			listener.onGet(bitmap);
		}
		Debug.debug("convert2Image>>>>>");
	}

	private void finish(PrinterHtmlListener listener, int result) {
		if (listener != null) {
			listener.onFinishPrinting(result);
		}
		Debug.debug("printHTML result=" + result + ">>>>>");
	}

	/** Black text on white, as wide as the paper and as high as the text. */
	private Bitmap render(String html, int width) {
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TEXT_SIZE);
		CharSequence text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		// Lines wrap at the given width, and the layout's height sets the bitmap's height.
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
		// The height is kept at 1 or more because createBitmap rejects a zero height.
		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);
		return bitmap;
	}
}
