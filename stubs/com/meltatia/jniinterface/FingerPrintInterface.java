package com.meltatia.jniinterface;

/**
 * Stand-in for the terminal's fingerprint driver of logical id 0: reads the finger a test placed
 * on FingerSensor, times out or is cancelled when none comes, and matches features.
 */
public class FingerPrintInterface {
	private static final DriverDevice device = new DriverDevice(0x20);
	private static final int WIDTH = 256;
	private static final int HEIGHT = 360;

	public static int open() {
		return device.open();
	}

	public static int close() {
		return device.close();
	}

	public static int cancel() {
		return FingerSensor.cancel();
	}

	/** The score of two features, 0 to 100. */
	public static int match(byte[] feature1, int length1, byte[] feature2, int length2) {
		int state = device.check();
		if (state != 0) {
			return state;
		}
		return FingerSensor.match(feature1, length1, feature2, length2);
	}

	public static int getFea(byte[] feature, int length, int[] featureSize, int timeoutMs) {
		int state = device.check();
		if (state != 0) {
			return state;
		}
		int errno = FingerSensor.await(timeoutMs);
		if (errno != 0) {
			return device.error(errno);
		}
		int result = FingerSensor.copy(FingerSensor.feature(FingerSensor.last(), 0), feature, device);
		featureSize[0] = Math.max(result, 0);
		return result;
	}

	/** The PNG image of the finger last read. */
	public static int getLastImage(byte[] image, int length, int[] imageSize, int[] width, int[] height) {
		if (FingerSensor.last() == null) {
			return device.error(DriverDevice.ENODATA);
		}
		int result = FingerSensor.copy(FingerSensor.image(FingerSensor.last(), WIDTH, HEIGHT, 0), image, device);
		imageSize[0] = Math.max(result, 0);
		width[0] = WIDTH;
		height[0] = HEIGHT;
		return result;
	}
}
