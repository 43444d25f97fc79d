package com.meltatia.jniinterface;

import com.meltatia.sdk.fingerprint.impl.IsoJNIFingerprintListener;

/**
 * Stand-in for the terminal's ISO fingerprint driver of logical ids 1 and 2: reads the finger a
 * test placed on FingerSensor, keeps enrolled templates in slots 1 to 100, verifies against them
 * and reports the enroll status (0 none, 1 press, 2 remove) to its listener.
 */
public class IsoFingerPrintInterface {
	private static final DriverDevice device = new DriverDevice(0x21);
	private static final int SENSOR_ID = 0x2101;
	private static final byte[][] templates = new byte[100][];
	private static boolean statusCallback;
	private static IsoJNIFingerprintListener listener;

	public static int open() {
		return device.open();
	}

	public static int close() {
		return device.close();
	}

	public static int cancel() {
		return FingerSensor.cancel();
	}

	public static void setStatusCallback() {
		statusCallback = true;
	}

	public static void setFingerListener(IsoJNIFingerprintListener fingerListener) {
		listener = fingerListener;
	}

	public static int match(byte[] feature1, int length1, byte[] feature2, int length2) {
		return FingerSensor.match(feature1, length1, feature2, length2);
	}

	/** Reads a finger into slot index (-1: the first free one); gives the slot. */
	public static int enroll(int index, int timeoutMs) {
		int slot = index == -1 ? firstFreeSlot() : index;
		if (slot < 1 || slot > templates.length) {
			return device.error(index == -1 ? DriverDevice.ENOSPC : DriverDevice.EINVAL);
		}
		status(0);
		int errno = FingerSensor.await(timeoutMs);
		if (errno != 0) {
			return device.error(errno);
		}
		status(1);
		synchronized (templates) {
			templates[slot - 1] = FingerSensor.feature(FingerSensor.last(), 0);
		}
		status(2);
		return slot;
	}

	/** The template of slot userId in the given format. */
	public static int getUserFeature(int userId, byte[] feature, int format) {
		byte[] template = template(userId);
		if (template == null) {
			return device.error(DriverDevice.ENOENT);
		}
		byte[] formatted = template.clone();
		formatted[0] = (byte) format;
		return FingerSensor.copy(formatted, feature, device);
	}

	/** The image of the finger last read: type 4 its WSQ stand-in, others a PNG. */
	public static int getImage(byte[] data, int width, int height, int type) {
		if (FingerSensor.last() == null) {
			return device.error(DriverDevice.ENODATA);
		}
		return FingerSensor.copy(FingerSensor.image(FingerSensor.last(), width, height, type), data, device);
	}

	public static int getFeaExt(byte[] feature, int timeoutMs, int format) {
		int errno = FingerSensor.await(timeoutMs);
		if (errno != 0) {
			return device.error(errno);
		}
		return FingerSensor.copy(FingerSensor.feature(FingerSensor.last(), format), feature, device);
	}

	/** Reads a finger: the slot it matches, or 0. */
	public static int verifyAll(int timeoutMs) {
		int errno = FingerSensor.await(timeoutMs);
		if (errno != 0) {
			return device.error(errno);
		}
		byte[] read = FingerSensor.feature(FingerSensor.last(), 0);
		for (int slot = 1; slot <= templates.length; slot++) {
			if (FingerSensor.similarity(template(slot), read) >= FingerSensor.MATCH_SCORE) {
				return slot;
			}
		}
		return 0;
	}

	/** Reads a finger: its score against slot index. */
	public static int verifyAgainstUserId(int index, int timeoutMs) {
		byte[] template = template(index);
		if (template == null) {
			return device.error(DriverDevice.ENOENT);
		}
		return verifyAgainstFeature(template, timeoutMs);
	}

	/** Reads a finger: its score against the feature. */
	public static int verifyAgainstFeature(byte[] feature, int timeoutMs) {
		int errno = FingerSensor.await(timeoutMs);
		if (errno != 0) {
			return device.error(errno);
		}
		return FingerSensor.similarity(feature, FingerSensor.feature(FingerSensor.last(), 0));
	}

	public static int storeFeature(int index, byte[] feature) {
		if (index < 1 || index > templates.length || feature == null || feature.length < 2) {
			return device.error(DriverDevice.EINVAL);
		}
		synchronized (templates) {
			templates[index - 1] = feature.clone();
		}
		return index;
	}

	/** Fills status[i] with 1 where slot i + 1 holds a template: their count. */
	public static int listAllFingersStatus(int[] status) {
		int count = 0;
		for (int slot = 1; slot <= templates.length; slot++) {
			status[slot - 1] = template(slot) == null ? 0 : 1;
			count += status[slot - 1];
		}
		return count;
	}

	public static int delFinger(int index) {
		if (template(index) == null) {
			return device.error(DriverDevice.ENOENT);
		}
		synchronized (templates) {
			templates[index - 1] = null;
		}
		return 0;
	}

	public static int delAllFingers() {
		synchronized (templates) {
			java.util.Arrays.fill(templates, null);
		}
		return 0;
	}

	/** Writes feature1, given in format1, into feature2 in format2: its length. */
	public static int convertFormat(byte[] feature1, int format1, byte[] feature2, int format2) {
		if (feature1 == null || feature1.length < 2 || feature1[0] != format1 || feature2 == null
				|| feature2.length < feature1.length) {
			return device.error(DriverDevice.EINVAL);
		}
		System.arraycopy(feature1, 0, feature2, 0, feature1.length);
		feature2[0] = (byte) format2;
		return feature1.length;
	}

	public static int getId() {
		return device.check() == 0 ? SENSOR_ID : device.error(DriverDevice.EBADF);
	}

	private static byte[] template(int slot) {
		synchronized (templates) {
			return slot < 1 || slot > templates.length ? null : templates[slot - 1];
		}
	}

	private static int firstFreeSlot() {
		for (int slot = 1; slot <= templates.length; slot++) {
			if (template(slot) == null) {
				return slot;
			}
		}
		return -1;
	}

	private static void status(int info) {
		if (statusCallback && listener != null) {
			listener.callbackStatus(info);
		}
	}
}
