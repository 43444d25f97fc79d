package com.meltatia.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the terminal's printer driver: an in-memory printer that keeps every byte it is
 * sent and answers the ESC/POS real-time status query DLE EOT n.
 */
public class PrinterInterface {
	private static final DriverDevice device = new DriverDevice(0x10);
	private static final int STANDARD_VOLTAGE = 7400;
	/** The paper has run out: the status says so. */
	public static boolean paperOut;
	/** The supply voltage in millivolts, against its standard. */
	public static int voltage = STANDARD_VOLTAGE;
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static byte[] reply = new byte[0];

	public static int open() {
		return device.open();
	}

	public static int close() {
		return device.close();
	}

	public static int begin() {
		return device.check();
	}

	public static int end() {
		return device.check();
	}

	public static synchronized int write(byte[] data, int length) {
		int state = device.check();
		if (state != 0) {
			return state;
		}
		received.write(data, 0, length);
		boolean status = length == 3 && data[0] == 0x10 && data[1] == 0x04 && data[2] >= 1 && data[2] <= 4;
		reply = status ? new byte[] { (byte) (0x12 | (paperOut ? (data[2] == 4 ? 0x60 : 0x20) : 0)) } : new byte[0];
		return length;
	}

	/** The reply to the last command; none within the timeout gives ETIMEDOUT. */
	public static synchronized int read(byte[] buffer, int length, int timeoutMs) {
		int state = device.check();
		if (state != 0) {
			return state;
		}
		if (reply.length == 0) {
			return device.error(DriverDevice.ETIMEDOUT);
		}
		int count = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, 0, count);
		reply = new byte[0];
		return count;
	}

	/** 0 ready, 1 out of paper. */
	public static synchronized int queryStatus() {
		return device.check() == 0 ? (paperOut ? 1 : 0) : device.error(DriverDevice.EBADF);
	}

	public static synchronized int queryVoltage(int[] standard, int[] current) {
		int state = device.check();
		if (state != 0) {
			return state;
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

}
