/*
 * Drives the printer and the cash drawer through their public interfaces under Robolectric, then
 * checks the bytes the printer interface received and the drawer's kick count.
 */
package com.meltatia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatia.cashdrawer.CashDrawerDevice;
import com.meltatia.jniinterface.CashDrawerInterface;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.util.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: print a receipt and kick the cash drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
	@Test
	public void printReceiptAndKickDrawer() throws Exception {
		// Set first, because the devices take their Context from POSTerminalImpl when they are
		// opened.
		POSTerminalImpl.setAndroidContext(RuntimeEnvironment.getApplication());
		// Counted before the calls, so the assertion checks for an increase of one whatever
		// earlier tests left behind.
		int kicks = CashDrawerInterface.getKickCount();

		PrinterDevice printer = PrinterDeviceImpl.getInstance();
		printer.open();
		Format title = new Format();
		title.setParameter("align", "center");
		title.setParameter("bold", "true");
		title.setParameter("size", "large");
		printer.printlnText(title, "收据 Receipt");
		printer.printlnText("Coffee        2.50");
		printer.cutPaper();
		printer.close();

		CashDrawerDevice drawer = CashDrawerDeviceImpl.getInstance();
		drawer.open();
		drawer.kickOut();
		drawer.close();

		byte[] printed = PrinterInterface.takeReceived();
		System.out.println("The printer received: " + StringUtility.ByteArrayToString(printed, printed.length));
		// Decoded as GB2312 so that the Chinese title compares as text.
		System.out.println("As GB2312 text: " + new String(printed, "GB2312"));
		// The two lines must arrive next to each other, separated only by a newline, so command
		// bytes sent between the title and the plain line would fail this check.
		assertTrue(new String(printed, "GB2312").contains("收据 Receipt\nCoffee        2.50\n"));
		assertEquals(kicks + 1, CashDrawerInterface.getKickCount());
	}
}
