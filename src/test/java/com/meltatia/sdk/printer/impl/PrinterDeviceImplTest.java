/*
 * Runs PrinterDeviceImpl on two paths chosen by ro.product.model. With an empty model, bytes go to
 * PrinterInterface; on D3 and W22 they go to the ApiAdapterService bound under the adapter
 * component. model() clears the singletons and restores INTERNAL_PRINTEER_WIDTH by reflection, so
 * each test gets a fresh device for the model it sets, and tearDown goes back to the empty model.
 * Expected output is written out as ESC/POS bytes. takeReceived drains what was sent, so each
 * check sees only the bytes sent since the last drain. The cash drawer follows the same adapter
 * path and is checked here too.
 */
package com.meltatia.sdk.printer.impl;

import static com.meltatia.DeviceCodes.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.meltatia.DeviceException;
import com.meltatia.cashdrawer.CashDrawerDevice;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;
import com.meltatia.standin.ApiAdapterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Printer jobs and the cash drawer on the adapter path, through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PrinterDeviceImplTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ApiAdapterService service = new ApiAdapterService();
	/**
	 * htmlResult starts at 1, so reading 0 shows the listener was called. The one-slot arrays let
	 * the test read the result and the bitmap after the call returns.
	 */
	private final int[] htmlResult = { 1 };
	private final Bitmap[] image = new Bitmap[1];
	private final PrinterHtmlListener listener = new PrinterHtmlListener() {
		public void onFinishPrinting(int result) {
			htmlResult[0] = result;
		}

		public void onGet(Bitmap bitmap) {
			image[0] = bitmap;
		}
	};
	private PrinterDevice printer;

	@Before
	public void setUp() throws Exception {
		POSTerminalImpl.setAndroidContext(app);
		// printHTML needs overlay permission; without it the call gives -5, as the end of
		// printsAndConvertsHtml checks.
		ShadowSettings.setCanDrawOverlays(true);
		ShadowApplication shadow = shadowOf(app);
		shadow.setComponentNameAndServiceForBindService(
				new ComponentName("com.wizarpos.apiadapter", "com.wizarpos.apiadapter.service.MainService"), service);
		shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
		printer = model("");
		// Drains bytes left by earlier activity so the first check starts empty.
		PrinterInterface.takeReceived();
	}

	@After
	public void tearDown() throws Exception {
		try {
			printer.close();
		} catch (DeviceException e) {
			// closed already
		}
		model("");
	}

	/** A new process on the given model: the singletons read it when they are created. */
	private PrinterDevice model(String model) throws Exception {
		ShadowSystemProperties.override("ro.product.model", model);
		setStatic(PrinterDeviceImpl.class, "instance", null);
		// Restores the 384-dot width on every call, so a value left by an earlier instance does
		// not carry over.
		setStatic(PrinterDeviceImpl.class, "INTERNAL_PRINTEER_WIDTH", 384);
		setStatic(CashDrawerDeviceImpl.class, "instance", null);
		return PrinterDeviceImpl.getInstance();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static Format format(String... keyValues) {
		Format format = new Format();
		// Arguments come as key, value pairs, so the count must be even.
		for (int i = 0; i < keyValues.length; i += 2) {
			format.setParameter(keyValues[i], keyValues[i + 1]);
		}
		return format;
	}

	private static Bitmap black(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		return bitmap;
	}

	@Test
	public void printsFormattedTextAndCutsOnTheNativePath() throws Exception {
		printer.open();
		// open sends ESC @, which initializes the printer.
		assertArrayEquals(bytes(0x1B, '@'), PrinterInterface.takeReceived());
		printer.printText("abc");
		printer.printlnText(format("bold", "true", "size", "small", "align", "right", "reverse", "true"), "价");
		printer.printlnText(format("size", "extra-large", "inversion", "true", "align", "center"), "x");
		printer.printText(format("size", "large"), "L");
		printer.printlnText(format("size", "medium"), "m");
		printer.cutPaper();
		// Every formatted print starts with this reset of emphasis (ESC E), reverse (GS B),
		// upside-down (ESC {), size (GS !), 0x1C 'M', font (ESC M) and alignment (ESC a), all to
		// 0. Plain printText sends only its text.
		byte[] defaults = bytes(0x1B, 'E', 0, 0x1D, 'B', 0, 0x1B, '{', 0, 0x1D, '!', 0, 0x1C, 'M', 0, 0x1B, 'M', 0, 0x1B, 'a', 0);
		// The text is sent in GB2312, and println adds LF 0x0A. Extra-large maps to GS ! 34 and
		// large to GS ! 17, while medium sends GS ! 0 without another size. inversion sets ESC {
		// 1, reverse sets GS B 1, and cutPaper ends with GS V 66 0.
		assertArrayEquals(join("abc".getBytes(), defaults,
				bytes(0x1B, 'E', 1, 0x1D, 'B', 1, 0x1D, '!', 0, 0x1B, '!', 0x09, 0x1B, 'a', 2), "价".getBytes("GB2312"), bytes(0x0A),
				defaults, bytes(0x1B, '{', 1, 0x1D, '!', 0, 0x1D, '!', 34, 0x1B, 'a', 1, 'x', 0x0A),
				defaults, bytes(0x1D, '!', 0, 0x1D, '!', 17, 'L'), // large, then medium: GS ! 0 ends it
				defaults, bytes(0x1D, '!', 0, 0x1C, 'M', 0, 0x1B, 'M', 0, 'm', 0x0A, 0x1D, 'V', 66, 0)),
				PrinterInterface.takeReceived());
		// Null text gives -7, and printing after close gives -6.
		assertEquals(-7, code(() -> printer.printText(null)));
		printer.close();
		assertEquals(-6, code(() -> printer.printText("closed")));
	}

	@Test
	public void printsBitmapsWithTheAlignMargin() throws Exception {
		printer.open();
		PrinterInterface.takeReceived();
		// A 200-dot bitmap aligned right in 384 dots gets a 184-dot margin. The GS v 0 header
		// gives 48 bytes by 2 rows, byte 22 (dots 176-183) stays white and byte 23 is black.
		printer.printBitmap(format("align", "right"), black(200, 2));
		byte[] right = PrinterInterface.takeReceived();
		byte[] raster = Arrays.copyOfRange(right, right.length - 8 - 48 * 2, right.length);
		assertArrayEquals(bytes(0x1D, 'v', '0', 0, 48, 0, 2, 0), Arrays.copyOf(raster, 8));
		assertEquals(0, raster[8 + 22]);
		assertEquals(0xFF, raster[8 + 23] & 0xFF); // dots 184-191
		// Centering gives a (384 - 200) / 2 = 92-dot margin and a 292-dot row, rounded up to 37
		// bytes. Byte 11 then covers dots 88-95, and only its low four bits are black.
		printer.printBitmap(format("align", "center"), black(200, 1));
		byte[] center = PrinterInterface.takeReceived();
		assertEquals(0x0F, center[center.length - 37 + 11] & 0xFF); // dots 92-95
		printer.printBitmap(black(400, 1));
		assertEquals(48, PrinterInterface.takeReceived()[4]); // clipped to 384 dots
	}

	@Test
	public void printsBarcodes() throws Exception {
		printer.open();
		PrinterInterface.takeReceived();
		// Type 2 sends GS k 2, then the data and a NUL. Type 7 sends GS k 0x48 with a length byte
		// of 6 before the data.
		printer.printBarcode(null, 2, "4006381333931");
		assertArrayEquals(join(bytes(0x1D, 'k', 2), "4006381333931".getBytes(), bytes(0)), PrinterInterface.takeReceived());
		printer.printBarcode(null, 7, "CODE93");
		assertArrayEquals(join(bytes(0x1D, 'k', 0x48, 6), "CODE93".getBytes()), PrinterInterface.takeReceived());
		// Type 8 uses GS k 0x49. Four digits are packed in code set C as {C 12 34 with a length of
		// 4, and HRI-location down sends GS H 2 first.
		printer.printBarcode(format("HRI-location", "down"), 8, "1234");
		byte[] code128 = PrinterInterface.takeReceived();
		assertArrayEquals(bytes(0x1D, 'H', 2, 0x1D, 'k', 0x49, 4, '{', 'C', 12, 34),
				Arrays.copyOfRange(code128, code128.length - 11, code128.length));
		// Data with letters uses code set B, and a literal '{' is doubled, so "A{1" becomes {B A
		// {{ 1 with a length of 6.
		printer.printBarcode(null, 8, "A{1");
		assertArrayEquals(bytes(0x1D, 'k', 0x49, 6, '{', 'B', 'A', '{', '{', '1'), PrinterInterface.takeReceived());
		// Type 9, and 128 digits for type 4, are both refused with -7.
		assertEquals(-7, code(() -> printer.printBarcode(null, 9, "1")));
		char[] long128 = new char[128];
		Arrays.fill(long128, '1');
		assertEquals(-7, code(() -> printer.printBarcode(null, 4, new String(long128))));
	}

	@Test
	public void sendsAndQueriesEscCommandsStatusAndVoltage() throws Exception {
		printer.open();
		// sendESCCommand returns the number of bytes sent, 2 here.
		assertEquals(2, printer.sendESCCommand(bytes(0x1B, '@')));
		// DLE EOT 4 replies 0x12 while paper is present and 0x72 when paperOut is set, and
		// queryStatus turns these into 0 and 1.
		assertArrayEquals(bytes(0x12), printer.queryESC(bytes(0x10, 0x04, 4), 1, 100));
		assertEquals(0, printer.queryStatus());
		PrinterInterface.paperOut = true;
		try {
			assertArrayEquals(bytes(0x72), printer.queryESC(bytes(0x10, 0x04, 4), 4, 100));
			assertEquals(1, printer.queryStatus());
		} finally {
			PrinterInterface.paperOut = false;
		}
		assertEquals(-3, code(() -> printer.queryESC(bytes(0x1B, '@'), 1, 100))); // no reply: ETIMEDOUT
		int[] standard = new int[1];
		int[] current = new int[1];
		PrinterInterface.voltage = 7000;
		// queryVoltage writes 7400 as the standard and PrinterInterface.voltage as the current
		// value, and returns 0.
		assertEquals(0, printer.queryVoltage(standard, current));
		assertEquals(7400, standard[0]);
		assertEquals(7000, current[0]);
		// Opening an already open printer gives -6.
		assertEquals(-6, code(() -> printer.open()));
	}

	@Test
	public void printsAndConvertsHtml() throws Exception {
		printer.open();
		PrinterInterface.takeReceived();
		// The listener has already received 0 when printHTML returns, and the raster, 48 bytes
		// wide, is already in PrinterInterface.
		printer.printHTML("<b>Total</b> 12.50", listener);
		assertEquals(0, htmlResult[0]);
		byte[] raster = PrinterInterface.takeReceived();
		assertArrayEquals(bytes(0x1D, 'v', '0', 0, 48, 0), Arrays.copyOf(raster, 6));
		// More than 50 dark bits after the 8-byte header show that text was drawn.
		assertTrue(darkBits(raster) > 50);
		printer.convertHTML2image("<p>a</p>", listener);
		int fewer = darkPixels(image[0]);
		printer.convertHTML2image("<p>abcdefghijklmnopqrstuvwxyz</p>", listener);
		// A 26-letter paragraph must give more than 5 times the dark pixels of a single letter,
		// which shows the image depends on the text.
		assertTrue(fewer > 0 && darkPixels(image[0]) > 5 * fewer);
		ShadowSettings.setCanDrawOverlays(false);
		assertEquals(-5, code(() -> printer.printHTML("x", listener)));
	}

	private static int darkBits(byte[] data) {
		int bits = 0;
		// Starts at 8 to skip the GS v 0 header.
		for (int i = 8; i < data.length; i++) {
			bits += Integer.bitCount(data[i] & 0xFF);
		}
		return bits;
	}

	private static int darkPixels(Bitmap bitmap) {
		int dark = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// A pixel counts as dark when its red channel is below 128.
				dark += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		return dark;
	}

	@Test
	public void printsThroughTheAdapterServiceOnD3AndW22() throws Exception {
		for (String model : new String[] { "D3", "W22" }) {
			printer = model(model);
			printer.open();
			assertTrue(service.isOpen());
			printer.printlnText("hi");
			printer.printBitmap(black(16, 400));
			printer.printHTML("<p>HTML</p>", listener);
			assertEquals(0, htmlResult[0]);
			byte[] written = service.takeReceived();
			// The adapter receives "hi" and LF, then a raster 72 bytes wide with 0x190 = 400 rows
			// for the 16-dot bitmap.
			assertArrayEquals(bytes('h', 'i', 0x0A, 0x1D, 'v', '0', 0, 72, 0, 0x90, 1), Arrays.copyOf(written, 11));
			assertEquals((byte) 0xFF, written[11]);
			assertEquals(0, written[13]); // rows are 72 bytes, the first 2 black
			// The HTML raster header follows the bitmap: 3 text bytes + 8 header bytes + 72 × 400
			// data bytes.
			assertArrayEquals(bytes(0x1D, 'v', '0', 0, 72, 0), Arrays.copyOfRange(written, 3 + 8 + 72 * 400, 3 + 14 + 72 * 400));
			assertEquals(0, printer.queryStatus());
			service.paperOut = true;
			assertEquals(1, printer.queryStatus());
			service.paperOut = false;
			// On the adapter path queryVoltage gives -2.
			assertEquals(-2, code(() -> printer.queryVoltage(new int[1], new int[1])));
			printer.close();
			assertFalse(service.isOpen());
		}
		// Each model's close unbinds once, giving two unbound connections, and nothing reaches
		// PrinterInterface.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(0, PrinterInterface.takeReceived().length);
	}

	@Test
	public void printsOnceTheAdapterServiceConnectsLater() throws Exception {
		// Without direct callbacks, the connection arrives only when the main looper runs, so
		// printing has to wait for it.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
		printer = model("D3");
		printer.open();
		Exception[] failure = new Exception[1];
		Thread print = new Thread(() -> {
			try {
				printer.printlnText("late");
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		print.start();
		// TIMED_WAITING means the print thread is waiting for the connection. isAlive ends the
		// loop if the thread has already finished.
		while (print.getState() != Thread.State.TIMED_WAITING && print.isAlive()) {
			Thread.yield(); // until it waits for the connection
		}
		shadowOf(Looper.getMainLooper()).idle(); // the connection arrives
		// The 1.5 s join bounds the wait, and a thread still alive after it fails the test.
		print.join(1500);
		assertFalse(print.isAlive());
		assertEquals(null, failure[0]);
		assertArrayEquals(bytes('l', 'a', 't', 'e', 0x0A), service.takeReceived());
	}

	@Test
	public void kicksTheCashDrawerThroughTheAdapterServiceOnD3() throws Exception {
		// model("D3") also resets the cash drawer singleton, so the drawer kicks through
		// ApiAdapterService, which counts the kicks.
		model("D3");
		CashDrawerDevice drawer = CashDrawerDeviceImpl.getInstance();
		drawer.open();
		drawer.kickOut();
		drawer.close();
		assertEquals(1, service.getKickCount());
		// The drawer's queryStatus gives -2 on this path.
		assertEquals(-2, code(drawer::queryStatus));
		// The second round uses a late connection: open returns first, and the kick after idle
		// still reaches the service, raising the count to 2.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
		model("D3");
		drawer = CashDrawerDeviceImpl.getInstance();
		drawer.open(); // the connection arrives after open returns
		shadowOf(Looper.getMainLooper()).idle();
		drawer.kickOut();
		drawer.close();
		assertEquals(2, service.getKickCount());
	}
}
