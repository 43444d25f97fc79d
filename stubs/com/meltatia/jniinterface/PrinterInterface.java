package com.meltatia.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the terminal's printer driver: an in-memory printer that keeps every byte it is
 * sent and answers the ESC/POS real-time status query DLE EOT n.
 */
public class PrinterInterface {
	private static final int DEVICE = 0x10;
	private static final int STANDARD_VOLTAGE = 7400;
	/** The paper has run out: the status says so. */
	public static boolean paperOut;
	/** The supply voltage in millivolts, against its standard. */
	public static int voltage = STANDARD_VOLTAGE;
	private static boolean opened;
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static byte[] reply = new byte[0];

	public static synchronized int open() {
		if (opened) {
			return DriverError.of(DEVICE, DriverError.EBUSY);
		}
		opened = true;
		return 0;
	}

	public static synchronized int close() {
		int result = check();
		opened = false;
		return result;
	}

	public static synchronized int begin() {
		return check();
	}

	public static synchronized int end() {
		return check();
	}

	public static synchronized int write(byte[] data, int length) {
		if (!opened) {
			return check();
		}
		received.write(data, 0, length);
		boolean status = length == 3 && data[0] == 0x10 && data[1] == 0x04 && data[2] >= 1 && data[2] <= 4;
		reply = status ? new byte[] { (byte) (0x12 | (paperOut ? (data[2] == 4 ? 0x60 : 0x20) : 0)) } : new byte[0];
		return length;
	}

	/** The reply to the last command; none within the timeout gives ETIMEDOUT. */
	public static synchronized int read(byte[] buffer, int length, int timeoutMs) {
		if (!opened) {
			return check();
		}
		if (reply.length == 0) {
			return DriverError.of(DEVICE, DriverError.ETIMEDOUT);
		}
		int count = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, 0, count);
		reply = new byte[0];
		return count;
	}

	/** 0 ready, 1 out of paper. */
	public static synchronized int queryStatus() {
		return opened ? (paperOut ? 1 : 0) : check();
	}

	public static synchronized int queryVoltage(int[] standard, int[] current) {
		if (!opened) {
			return check();
		}
		standard[0] = STANDARD_VOLTAGE;
		current[0] = voltage;
		return 0;
	}

	/** Everything printed since the last call. */
	public static synchronized byte[] takeReceived() {
		byte[] data = received.toByteArray();
		received.reset();
		return data;
	}

	private static int check() {
		return opened ? 0 : DriverError.of(DEVICE, DriverError.EBADF);
	}
}
