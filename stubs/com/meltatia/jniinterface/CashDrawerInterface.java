package com.meltatia.jniinterface;

/**
 * Stand-in for the terminal's cash drawer driver: an in-memory drawer that counts its kicks.
 */
public class CashDrawerInterface {
	private static final DriverDevice device = new DriverDevice(0x11);
	private static int kicks;

	public static int open() {
		return device.open();
	}

	public static int close() {
		return device.close();
	}

	public static synchronized int kickOut() {
		int result = device.check();
		if (result == 0) {
			kicks++;
		}
		return result;
	}

	/** How often the drawer was kicked out. */
	public static synchronized int getKickCount() {
		return kicks;
	}
}
