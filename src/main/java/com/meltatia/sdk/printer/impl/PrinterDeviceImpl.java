/*
 * Drives a receipt printer through one of two paths chosen at open time: native calls on
 * PrinterInterface when currentID is 0, or the bound IApiAdapterService when currentID is 1, which
 * is used for models named D3 or W22. Public print calls first check that the device is open, then
 * wrap their writes in begin()/end(), which reach native code only on path 0. All bytes go out
 * through printData or printCommand. Text and barcode formats become command bytes from
 * PrinterCommand, while bitmaps go to PrinterBitmapUtil natively or are packed into a raster
 * command and sent to the adapter in chunks. Binding to the adapter is asynchronous, so
 * checkNotOpened waits for onServiceConnected to signal that the service is ready.
 */
package com.meltatia.sdk.printer.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.html.PrinterBitmapUtil;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;
import com.meltatia.sdk.printer.html.PrinterHtmlUtil;
import com.meltatia.sdk.util.ByteConvert2;
import com.meltatia.sdk.util.ByteUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.StringUtility;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PrinterDeviceImpl extends AbstractDevice implements PrinterDevice {
	private static final String TAG = "PrinterDeviceImpl";
	private static PrinterDevice instance = null;
	/**
	 * Largest chunk, in bytes, that partPrint hands to one printData call on the adapter raster
	 * path.
	 */
	private static final int PART_LENGTH = 5400;
	/**
	 * Dot width used to clip and align bitmaps. open() sets it to 576 for the adapter path, and
	 * because it is static the new value stays for later calls.
	 */
	private static int INTERNAL_PRINTEER_WIDTH = PrinterBitmapUtil.PAPER_WIDTH;
	private final String PACKAGE_NAME = "com.wizarpos.apiadapter";
	private final String SERVICE_NAME = "com.wizarpos.apiadapter.service.MainService";
	/**
	 * Filled by getInstance on its first call and compared case-insensitively to choose the
	 * adapter path.
	 */
	private static String model = "";
	private AdapterConnection apiAdapterConn;
	/**
	 * Assigned only in onServiceConnected, so it stays null until the bind completes.
	 */
	private IApiAdapterService apiAdapterService;

	protected PrinterDeviceImpl() {
	}

	/**
	 * Creates the shared instance lazily and caches the device model at the same moment, so model
	 * stays empty until the first call.
	 */
	public static PrinterDevice getInstance() {
		if (instance == null) {
			instance = new PrinterDeviceImpl();
			model = Common.getModel();
		}
		return instance;
	}

	/**
	 * Besides the base open check, the adapter models wait with 3000 passed as the timeout while
	 * the service is still unbound. onServiceConnected calls notifyWaiting to end that wait early,
	 * and a service still null afterwards raises error -2.
	 */
	public void checkNotOpened() throws DeviceException {
		super.checkNotOpened();
		if ((model.equalsIgnoreCase("D3") || model.equalsIgnoreCase("W22"))&&apiAdapterService==null) {
			waitUntilNotifyOrTimeout(3000);
			if (apiAdapterService == null) {
				throw new DeviceException(-2, "bind apiAdapterService failed,apiAdapterService =" + apiAdapterService);
			}
		} 

	}

	public synchronized void open() throws DeviceException {
		// Opens logical device 0, the only ID that open(int) acts on.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<printer close");
		checkNotOpened();
		int result = -1;
		// The adapter path swallows RemoteException. result then stays -1, so close still throws,
		// after the service is unbound.
		if (currentID == 0) {
			result = PrinterInterface.close();
		} else if (currentID == 1) {
			try {
				result = apiAdapterService.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The unbind runs even when the remote close failed, so the connection is released
			// before any error is thrown.
			POSTerminalImpl.getAndoridContext().unbindService(apiAdapterConn);
		}
		// The device is marked closed before the result check, so a failed close still leaves it
		// closed and open() can be called again.
		isOpened = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("printer close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		// Neither path supports cancelling, so every call fails with -2.
		throw new DeviceException(-2);
	}
	/**
	 * Only logical ID 0 is acted on; any other ID is logged and the method returns without opening
	 * or throwing. Adapter models are marked open before binding, because the bind completes later
	 * in onServiceConnected. The native path marks the device open only after a successful open
	 * and then sends a clear command through resetFormat.
	 */
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<printer open:" + logicalID);
		checkOpened();
		int result = -1;
		if (logicalID == 0) {
			if (model.equalsIgnoreCase("D3") || model.equalsIgnoreCase("W22")) {
				// these models print through the api adapter service
				isOpened = true;
				this.currentID = 1;
				// This matches the 72 bytes per row that getBytesByBitmap packs, since 576 / 8 =
				// 72.
				INTERNAL_PRINTEER_WIDTH = 576;
				bindAdapterAidl();
				Debug.debug("printer open>>>>>");
			} else {
				result = PrinterInterface.open();
				if (result < 0) {
					throwsExceptionByErrorResult(result);
				} else {
					isOpened = true;
					this.currentID = logicalID;
					// This runs after currentID is set, because begin, end and printData all
					// branch on it.
					resetFormat();
				}
			}
		} else {
			Debug.debug("printer open,logicalID not support =" + logicalID
					+ ">>>>>");
		}
		Debug.debug("printer open,model=" + model + ",logicalID="
				+ logicalID + ",currentID =" + currentID + " >>>>>");
	}

	private void bindAdapterAidl() throws DeviceException {
		Debug.debug("<<<<<printer bindPrinterAidl");
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		context.startService(intent);//表示启动服务
		if (apiAdapterConn == null) {
			apiAdapterConn = new AdapterConnection();
		}
		// 描述的是当前程序（可以是Activity）和要启动的service之间的一个通讯的桥梁
		context.bindService(intent, apiAdapterConn,	Context.BIND_AUTO_CREATE);//BIND_AUTO_CREATE 如果服务还未启动，绑定过程中会自动启动这个服务
		if (!isOpened) {
			throw new DeviceException(-6,
					"bind PrintApiService failed,PrintApiService ="
							+ apiAdapterService);
		}
		Debug.debug("printer bindPrinterAidl>>>>>");
	}

	public synchronized void printText(Format format, String message)
			throws DeviceException {
		printText(format, message, false);
	}

	public synchronized void printText(String message) throws DeviceException {
		printText(null, message, false);
	}

	public synchronized void printlnText(String message) throws DeviceException {
		printText(null, message, true);
	}

	public synchronized void printlnText(Format format, String message)
			throws DeviceException {
		printText(format, message, true);
	}

	/**
	 * Sends the bytes unchanged. It returns the native write result or 0; when the adapter call
	 * raises RemoteException it returns -1 without throwing.
	 */
	public synchronized int sendESCCommand(byte[] escData)
			throws DeviceException {
		Debug.debug("<<<<<printer sendESCCommand");
		checkNotOpened();
		checkNull(escData);
		int result;
		try {
			begin();
			result = printCommand(escData);
		} finally {
			end();
		}
		Debug.debug("printer sendESCCommand>>>>>");
		return result;
	}

	/**
	 * Returns 0 or 1, starting from 1. Natively the result is 0 only when the driver reports 0. On
	 * the adapter path any nonzero reply gives 0, and a RemoteException leaves 1.
	 */
	public int queryStatus() throws DeviceException {
		Debug.debug("<<<<<printer queryStatus");
		checkNotOpened();
		int status = 1;
		if (currentID == 0) {
			int errCode = PrinterInterface.queryStatus();
			if (errCode < 0) {
				throwsExceptionByErrorResult(errCode);
			} else {
				// printer query success
				if (errCode == 0) {
					status = 0;
				}
			}
		} else if (currentID == 1) {
			try {
				if (apiAdapterService.queryStatus() != 0)
					status = 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Debug.debug("printer queryStatus>>>>>");
		return status;
	}

	/**
	 * The cut command goes through printData, so native write errors surface as DeviceException
	 * and end() still runs.
	 */
	public synchronized void cutPaper() throws DeviceException {
		Debug.debug("<<<<<printer cutPaper");
		checkNotOpened();
		try {
			begin();
			printData(PrinterCommand.getCmdCutPaper());
		} catch (DeviceException e) {
			throw e;
		} finally {
			end();
		}
		Debug.debug("printer cutPaper>>>>>");
	}

	/**
	 * On the native path, PrinterBitmapUtil places the bitmap with a left margin taken from the
	 * align parameter. On the adapter path align is ignored and the image is sent as a raster
	 * command.
	 */
	public synchronized void printBitmap(Format format, Bitmap bitmap)
			throws DeviceException {
		Debug.debug("<<<<<printer printBitmap");
		checkNotOpened();
		checkNull(bitmap);
		if (currentID == 0) {
			try {
				begin();
				// A non-null format first resets text settings to the defaults, so an earlier bold
				// or size state does not carry over.
				if (format != null)
					setTextFormat(getDefaultParameters());
				int bitMarginLeft = 0;
				int bitMarginTop = 0;
				if (format != null && format.getParameter("align")!=null) {
					String alignParam = format.getParameter("align").toUpperCase();

					if (alignParam.equals("RIGHT")) {
						// Example: a 576-dot paper and a 400-dot bitmap give a margin of 176. A
						// bitmap as wide as the paper or wider gets 0.
						bitMarginLeft = INTERNAL_PRINTEER_WIDTH - bitmap.getWidth();
						if (bitMarginLeft <= 0) {
							bitMarginLeft = 0;
						}
					} else if (alignParam.equals("CENTER")) {
						// Centering splits the spare width: 576 - 400 = 176, so the left margin is
						// 88 dots. With no spare width the margin stays 0.
						int bitMarginLeftTemp = INTERNAL_PRINTEER_WIDTH - bitmap.getWidth();
						if (bitMarginLeftTemp > 0) {
							bitMarginLeft = bitMarginLeftTemp / 2;
						}
					}
				}
				Log.e(TAG, String.format("bitMarginLeft = %s, bitMarginTop = %s", bitMarginLeft, bitMarginTop));
				Log.e(TAG, String.format("bitmap getWidth = %s", bitmap.getWidth()));
				PrinterBitmapUtil.printBitmap(bitmap, bitMarginLeft, bitMarginTop, true);
			} finally {
				end();
			}
		} else if (currentID == 1) {
			printBitImage(bitmap);
		}
		Debug.debug("printer printBitmap>>>>>");
	}

	/**
	 * Builds a GS v 0 raster command whose eight header bytes give the width in bytes and the
	 * height in dots, low byte first, followed by the packed rows. For 300 rows, yL is 44 and yH
	 * is 1, since 300 = 256 + 44. The source bitmap is recycled afterwards, so the caller must not
	 * use it again.
	 */
	private void printBitImage(Bitmap bitmap) throws DeviceException {
		byte[] bytes = getBytesByBitmap(bitmap);

		byte[] bts = new byte[bytes.length + 8];
		// width in bytes: getBytesByBitmap packs every row in 72 bytes
		int xBytes = 72;
		byte xL = (byte) (xBytes & 0xFF);
		byte xH = (byte) (xBytes >> 8);
		byte yL = (byte) (bitmap.getHeight() & 0xFF);
		byte yH = (byte) ((bitmap.getHeight() >> 8) & 0xFF);
		bts[0] = 0x1D;
		bts[1] = 0x76;
		bts[2] = 0x30;
		bts[3] = 0x00;
		bts[4] = xL;
		bts[5] = xH;
		bts[6] = yL;
		bts[7] = yH;
		System.arraycopy(bytes, 0, bts, 8, bytes.length);
		partPrint(bts);
		bitmap.recycle();
	}

	/**
	 * 长度大于PART_LENGTH时，将图片分段打印
	 * @param bitSrc
	 * @throws DeviceException
	 */
	private void partPrint(byte[] bitSrc) throws DeviceException {
		// Splits the data into PART_LENGTH-byte chunks plus a final shorter chunk that holds the
		// remainder. Example: 12000 bytes gives a remainder of 1200 and three passes that send
		// 5400, 5400 and 1200 bytes.
		int yushu = bitSrc.length % PART_LENGTH;
		Debug.debug("<<<<<printer yushu : " + yushu);
		int loop;
		if (yushu == 0) {
			loop = bitSrc.length / PART_LENGTH;
		} else {
			loop = bitSrc.length / PART_LENGTH + 1;
		}
		int index = 0;
		if (bitSrc.length > PART_LENGTH) {
			for (int i = 0; i < loop; i++) {
				byte[] dst = new byte[PART_LENGTH];
				++index;
				if (index == loop) {
					dst = new byte[yushu];
				}
				System.arraycopy(bitSrc, i * PART_LENGTH, dst, 0, dst.length);
				printData(dst);
			}
		} else {
			printData(bitSrc);
		}
	}

	/***
	 * @param bitmap
	 *            ;type: 黑白位图 in; width: bitmap width out; height: bitmap height
	 *            out;
	 * @return byte[]: bitmap of bytes , notice that one pixel in bitmap only
	 *         contain one bit which represent black or white.
	 */
	private byte[] getBytesByBitmap(Bitmap bitmap) {
		// Draws the source into a fresh ARGB_8888 bitmap so the copied buffer has a fixed 4-byte
		// layout per pixel, read here as R, G, B, A.
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		Bitmap bBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bBitmap);
		Matrix martix = new Matrix();
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, martix, paint);

		// For ARGB_8888 the byte count is width × height × 4, so 576 × 100 gives 230400 bytes.
		final byte[] rgba = new byte[bBitmap.getByteCount()];
		bBitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgba));

		// Each row gets 72 bytes whatever the bitmap width, and columns at or past
		// INTERNAL_PRINTEER_WIDTH are skipped.
		byte[] desArr = new byte[height * 72];
		for (int y = 0; y < height; ++y) {
			final int lineAddr = y * width;
			for (int x = 0; x < width && x < INTERNAL_PRINTEER_WIDTH; ++x) {
				final int pix = lineAddr + x;
				// ri is the byte offset of the pixel, at 4 bytes per pixel.
				final int ri = (pix << 2);
				final int r = rgba[ri] & 0xff;
				final int g = rgba[ri + 1] & 0xff;
				final int b = rgba[ri + 2] & 0xff;
				final int a = rgba[ri + 3] & 0xff;
				// 如果彩色点像素足够，设置为黑色点
				if (a > 128 && (r < 128 || g < 128 || b < 128)) {
					// A pixel becomes a black dot only when alpha is above 128 and at least one
					// colour channel is below 128, so transparent pixels stay white.
					int yu = x / 8;
					int index = y * 72 + yu;
					// Example: x = 13 falls in byte 1 of its row with mask 0x80 >> 5 = 0x04, the
					// most significant bit being the leftmost dot.
					int c = 0x80 >> (x - yu * 8);
					desArr[index] |= c;
				}
			}
		}
		return desArr;
	}

	public synchronized void printBitmap(Bitmap bitmap) throws DeviceException {
		printBitmap(null, bitmap);
	}

	/**
	 * Accepts types 0 to 8 and at most 127 characters; a null string also fails with -7. Types 7
	 * and 8 use the length-prefixed form with selectors 0x48 and 0x49, and type 8 encodes its data
	 * for Code128 first. Other types send the data followed by a 0 terminator.
	 */
	public synchronized void printBarcode(Format format, int type,
			String barcodeStr) throws DeviceException {
		Debug.debug("<<<<<printer printBarcode : " + type + " & " + barcodeStr);
		checkNotOpened();
		checkBarcodeType(type);
		// The 127 limit keeps the raw data length of a type 7 barcode within one positive byte
		// when it is cast for the length prefix.
		if (barcodeStr == null || barcodeStr.length() > 127) {
			throw new DeviceException(-7);
		}
		try {
			begin();
			if (format != null)
				setTextFormat(getDefaultParameters());
			setBarcodeFormat(format);
			// getBytes here uses the platform default charset, unlike the GB2312 used for text.
			byte[] bufferBarcode = barcodeStr.getBytes();
			Log.i("DEBUG", "barcode : " + StringUtility.ByteArrayToString(bufferBarcode, bufferBarcode.length));
			byte[] barcodeCmd;
			if (type == 7) {
				barcodeCmd = ByteUtil.concat(ByteUtil.concat(
						PrinterCommand.getBarcode(0x48),
						new byte[] { (byte) bufferBarcode.length }),
						bufferBarcode);
			} else if (type == 8) {//code128
				byte[] bufferBarcode128 = ByteUtil.generateDataForCode128(bufferBarcode);//编码
				barcodeCmd = ByteUtil.concat(ByteUtil.concat(
						PrinterCommand.getBarcode(0x49),
						new byte[] { (byte) bufferBarcode128.length }),
						bufferBarcode128);
			} else {
				barcodeCmd = ByteUtil.concat(ByteUtil.concat(
						PrinterCommand.getBarcode(type), bufferBarcode),
						new byte[] { 0x00 });
			}
			Log.i("DEBUG", "barcode cmd:" + StringUtility.ByteArrayToString(barcodeCmd, barcodeCmd.length));
			printData(barcodeCmd);

		} finally {
			end();
		}
		Debug.debug("printer printBarcode>>>>>");
	}

	
	/**
	 * Returns a new Format on each call, with the five text keys at their neutral values. The
	 * print methods apply it before a caller's format to clear earlier styling.
	 */
	public Format getDefaultParameters() throws DeviceException {
		Debug.debug("<<<<<printer getDefaultParameters");
		checkNotOpened();
		Format param = new Format();
		param.setParameter("bold", "false");
		param.setParameter("size", "medium");
		param.setParameter("align", "left");
		param.setParameter("reverse", "false");
		param.setParameter("inversion", "false");
		Debug.debug("printer getDefaultParameters>>>>>");
		return param;
	}

	/**
	 * Sends formatting commands, then the message encoded as GB2312, then an optional line feed,
	 * all inside one begin/end pair. A null format skips formatting entirely, so the printer keeps
	 * whatever style the last call left.
	 */
	private void printText(Format format, String message, boolean newline)
			throws DeviceException {
		Debug.debug("<<<<<printer printText");
		checkNotOpened();
		checkNull(message);
		try {
			begin();
			if (format != null)
				setTextFormat(getDefaultParameters());
			setTextFormat(format);
			// Characters that GB2312 cannot represent are replaced by the encoder instead of
			// throwing; the catch only covers a charset that is not available.
			printData(message.getBytes("GB2312"));
			if (newline)
				printData(PrinterCommand.getCmdLf());
		} catch (UnsupportedEncodingException e) {
			throw new DeviceException(
					"Convert message to byte array by encoding format GB2312 failed!");
		} finally {
			end();
		}
		Debug.debug("printer printText>>>>>");
	}

	/**
	 * Only the native path brackets a job, so begin and end do nothing on the adapter path.
	 */
	protected void begin() throws DeviceException {
		if (currentID == 0) {
			int errCode = PrinterInterface.begin();
			// printer begin operation failed, throw exception
			if (errCode < 0) {
				throwsExceptionByErrorResult(errCode);
			}
		}
	}

	protected void end() throws DeviceException {

		if (currentID == 0) {
			int errCode = PrinterInterface.end();
			// printer end operation failed, throw exception
			if (errCode < 0) {
				throwsExceptionByErrorResult(errCode);
			}
		}

	}

	/**
	 * Native write errors and an adapter RemoteException raise an exception. Adapter write
	 * results are ignored.
	 */
	private void printData(byte[] arryData) throws DeviceException {
		Debug.debug("printer printData  arryData.length=" + arryData.length
				+ ">>>>>");
		int result = -1;
		if (currentID == 0) {
			result = PrinterInterface.write(arryData, arryData.length);
			if (result < 0)
				throwsExceptionByErrorResult(result);
		} else if (currentID == 1) {
			try {
				apiAdapterService.write(arryData, arryData.length);
			} catch (RemoteException e) {
				e.printStackTrace();
				// result is still -1 here, so the exception raised is the one mapped from -1.
				throwsExceptionByErrorResult(result);
			}
		}
		Debug.debug("printer printData>>>>>");
	}

	/**
	 * Unlike printData, an adapter RemoteException is only logged and -1 is returned, leaving the
	 * caller to check the code.
	 */
	protected int printCommand(byte[] escData) throws DeviceException {
		int errCode = -1;
		if (currentID == 0) {
			errCode = PrinterInterface.write(escData, escData.length);
			if (errCode < 0)
				throwsExceptionByErrorResult(errCode);
		} else if (currentID == 1) {
			try {
				apiAdapterService.write(escData, escData.length);
				errCode = 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return errCode;
	}

	/**
	 * set text print format
	 * 
	 * @param param
	 *            Format
	 * @throws DeviceException
	 */
	private void setTextFormat(Format param) throws DeviceException {
		// Each key is optional and compared case-insensitively. A value the code does not
		// recognise for a key sends nothing for that key.
		if (param == null)
			return;
		// Set when bold is TRUE; the size branch then sends the bold font commands instead of the
		// CN/EN small-font pair.
		boolean isSmallFont = false;
		String boldParam = param.getParameter("bold");

		if (boldParam != null) {
			boldParam = boldParam.toUpperCase();
			if (boldParam.equals("TRUE")) {
				isSmallFont = true;
				printData(PrinterCommand.getCmdBold(1));
			} else if (boldParam.equals("FALSE")) {
				printData(PrinterCommand.getCmdBold(0));
			}
		}

		boldParam = param.getParameter("reverse");
		if (boldParam != null) {
			boldParam = boldParam.toUpperCase();
			if (boldParam.equals("TRUE")) {
				printData(PrinterCommand.getCmdReverse(1));
			} else if (boldParam.equals("FALSE")) {
				printData(PrinterCommand.getCmdReverse(0));
			}
		}

		boldParam = param.getParameter("inversion");
		if (boldParam != null) {
			boldParam = boldParam.toUpperCase();
			if (boldParam.equals("TRUE")) {
				printData(PrinterCommand.getCmdInversion(1));
			} else if (boldParam.equals("FALSE")) {
				printData(PrinterCommand.getCmdInversion(0));
			}
		}

		String sizeParam = param.getParameter("size");
		if (sizeParam != null) {
			sizeParam = sizeParam.toUpperCase();
			// Ends an enlargement left by an earlier line; large and extra-large set theirs below.
			printData(PrinterCommand.getCmdFontSize(0));

			if (sizeParam.equals("EXTRA-SMALL")
					|| sizeParam.equals("SMALL")) {
				if (isSmallFont) {
					printData(PrinterCommand.getCmdBoldFontSmall());
				} else {
					printData(PrinterCommand.getCmdSmallFontCN(1));
					printData(PrinterCommand.getCmdSmallFontEN(1));
				}
			} else if (sizeParam.equals("MEDIUM")) {
				if (isSmallFont) {
					printData(PrinterCommand.getCmdBoldFontMedium());
				} else {
					printData(PrinterCommand.getCmdSmallFontCN(0));
					printData(PrinterCommand.getCmdSmallFontEN(0));
				}
			} else if (sizeParam.equals("LARGE")) {
				printData(PrinterCommand.getCmdFontSize(17));
			} else if (sizeParam.equals("EXTRA-LARGE")) {
				printData(PrinterCommand.getCmdFontSize(34));
			}
		}

		// Alignment codes sent: left 0, center 1, right 2.
		String alignParam = param.getParameter("align");
		if (alignParam != null) {
			alignParam = alignParam.toUpperCase();
			if (alignParam.equals("LEFT")) {
				printData(PrinterCommand.getCmdAlignType(0));
			} else if (alignParam.equals("RIGHT")) {
				printData(PrinterCommand.getCmdAlignType(2));
			} else if (alignParam.equals("CENTER")) {
				printData(PrinterCommand.getCmdAlignType(1));
			}
		}
	}

	/**
	 * set barcode print format
	 * 
	 * @param param
	 *            Format
	 * @throws DeviceException
	 */
	private void setBarcodeFormat(Format param) throws DeviceException {
		// Text settings are applied first, so size, bold and align also affect the barcode.
		// HRI-location then maps NONE, UP, DOWN and UP-DOWN to 0 through 3.
		setTextFormat(param);
		if (param == null)
			return;

		String hriLocParam = param
				.getParameter("HRI-location");

		if (hriLocParam != null) {
			hriLocParam = hriLocParam.toUpperCase();
			if (hriLocParam.equals("NONE")) {
				printData(PrinterCommand.getBarcodeHRILocation(0));
			} else if (hriLocParam.equals("UP")) {
				printData(PrinterCommand.getBarcodeHRILocation(1));
			} else if (hriLocParam.equals("DOWN")) {
				printData(PrinterCommand.getBarcodeHRILocation(2));
			} else if (hriLocParam.equals("UP-DOWN")) {
				printData(PrinterCommand.getBarcodeHRILocation(3));
			}
		}

	}

	/**
	 * Only 0 through 8 pass; any other value, including a negative one, raises -7.
	 */
	private void checkBarcodeType(int type) throws DeviceException {
		if (type == 0 
			|| type == 1
			|| type == 2
			|| type == 3
			|| type == 4
			|| type == 5
			|| type == 6
			|| type == 7
			|| type == 8) {
			return;
		}
		throw new DeviceException(-7);
	}

	/**
	 * Sends the clear command inside its own begin/end pair and is called right after a native
	 * open.
	 */
	private void resetFormat() throws DeviceException {
		begin();
		printData(PrinterCommand.getCmdClear());
		end();
	}

	/**
	 * Writes a query command, then reads up to expectLength bytes with the given timeout and
	 * returns only the bytes read. For example, a read of 3 into an 8-byte buffer returns a 3-byte
	 * array.
	 */
	public byte[] queryESC(byte[] escData, int expectLength, int timeoutMs)
			throws DeviceException {
		Debug.debug("<<<<<printer queryESC");
		checkNotOpened();
		checkNull(escData);
		byte[] rslt = new byte[expectLength];
		int errCode;
		try {
			begin();
			printCommand(escData);
			errCode = PrinterInterface.read(rslt, rslt.length, timeoutMs);
			if (errCode < 0)
				throwsExceptionByErrorResult(errCode);
		} finally {
			end();
		}
		Debug.debug("printer queryESC>>>>>");
		return ByteConvert2.subByteArray(rslt, errCode);
	}

	/**
	 * Both paths render through PrinterHtmlUtil, and the adapter path also passes it the service.
	 * requestAlertWindowPermission runs before begin().
	 */
	public void printHTML(Context context, String html,
			PrinterHtmlListener listener) throws DeviceException {
		Debug.debug("<<<<<printer printHTML");
		checkNotOpened();
		checkNull(context);
		checkNull(html);
		requestAlertWindowPermission(context);
		try {
			begin();
			if (currentID == 0) {
				PrinterHtmlUtil printHtml = new PrinterHtmlUtil();
				printHtml.printHTML(context, html, listener);
			} else if (currentID == 1) {
				PrinterHtmlUtil htmlprinter = new PrinterHtmlUtil();
				htmlprinter.printHTML(context, html, listener,apiAdapterService);
			}
		} finally {
			end();
		}
		Debug.debug("printer printHTML>>>>>");

	}

	/**
	 * Unlike printHTML, this opens no begin/end pair around the conversion.
	 */
	public void convertHTML2image(Context context, String html, PrinterHtmlListener listener) throws DeviceException {
		Debug.debug("<<<<<printer convertHTML2image");
		checkNotOpened();
		checkNull(context);
		checkNull(html);
		requestAlertWindowPermission(context);
		PrinterHtmlUtil printHtml = new PrinterHtmlUtil();
		printHtml.convert2Image(context, html, listener);
		Debug.debug("printer convertHTML2image>>>>>");
	}

	public void printHTML(String html, PrinterHtmlListener listener)
			throws DeviceException {
		printHTML(POSTerminalImpl.getAndoridContext(), html, listener);
	}

	public void convertHTML2image(String html, PrinterHtmlListener listener)
			throws DeviceException {
		convertHTML2image(POSTerminalImpl.getAndoridContext(), html, listener);
	}

	/**
	 * Works only on the native path: the arrays go to the driver call and a non-negative return
	 * code is passed back. The adapter path always fails with -2.
	 */
	public int queryVoltage(int[] standard, int[] current)
			throws DeviceException {
		Debug.debug("<<<<<printer queryVoltage");
		checkNotOpened();
		int errCode = -999;
		if (currentID == 0) {
			errCode = PrinterInterface.queryVoltage(standard, current);
			if (errCode < 0) {
				throwsExceptionByErrorResult(errCode);
			}
		} else if (currentID == 1) {
			throw new DeviceException(-2);
		}
		Debug.debug("printer queryVoltage>>>>>");
		return errCode;
	}

	/**
	 * Handles the adapter bind result. It stores the service, calls open on it with a new Binder,
	 * and then calls notifyWaiting even after a RemoteException. If getInterfaceDescriptor throws,
	 * the service is not stored, so the wait in checkNotOpened ends with it still null.
	 */
	private class AdapterConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			try {
				Debug.debug("<<<<<printer PrinterConnection onServiceConnected + service="
						+ service.getInterfaceDescriptor());
				apiAdapterService = IApiAdapterService.Stub.asInterface(service);
				apiAdapterService.open(new Binder());
				Debug.debug("printer onServiceConnected IPrintApi = "+ apiAdapterService + ">>>>>");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			notifyWaiting();
		}
		@Override
		public void onServiceDisconnected(ComponentName v) {

		}

	}
}
