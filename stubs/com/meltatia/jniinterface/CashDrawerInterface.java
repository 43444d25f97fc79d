package com.meltatia.jniinterface;

/**
 * Stand-in for the terminal's cash drawer driver: an in-memory drawer that counts its kicks.
 */
public class CashDrawerInterface {
	private static final int DEVICE = 0x11;
	private static boolean opened;
	private static int kicks;

	public static synchronized int open() {
		if (opened) {
			return DriverError.of(DEVICE, DriverError.EBUSY);
		}
		opened = true;
		return 0;
	}

	public static synchronized int close() {
		if (!opened) {
			return DriverError.of(DEVICE, DriverError.EBADF);
		}
		opened = false;
		return 0;
	}

	public static synchronized int kickOut() {
		if (!opened) {
			return DriverError.of(DEVICE, DriverError.EBADF);
		}
		kicks++;
		return 0;
	}

	/** How often the drawer was kicked out. */
	public static synchronized int getKickCount() {
		return kicks;
	}
}
