package com.meltatia.jniinterface;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Stand-in part: the fingerprint sensor behind FingerPrintInterface and IsoFingerPrintInterface.
 * A test places a finger (any bytes that name it) and lifts it. A feature is one format byte and
 * the SHA-256 of the finger; the image is a ridge pattern drawn from it, a PNG, or for type 4 the
 * raw 8-bit grey pixels where the terminal gives WSQ.
 */
public class FingerSensor {
	static final int FORMAT_WSQ = 4;
	/** Matching scores are 0 to 100; this much or more is the same finger. */
	static final int MATCH_SCORE = 60;
	private static byte[] finger;
	private static byte[] lastFinger;
	private static int cancels;
	private static int waiting;

	public static synchronized void place(byte[] fingerName) {
		finger = fingerName;
		FingerSensor.class.notifyAll();
	}

	public static synchronized void lift() {
		finger = null;
	}

	/** How many reads wait for a finger now. */
	public static synchronized int waiting() {
		return waiting;
	}

	static synchronized int cancel() {
		cancels++;
		FingerSensor.class.notifyAll();
		return 0;
	}

	/** Waits up to timeoutMs (-1 for ever) for a finger: 0, or ETIMEDOUT or ECANCELED. */
	static synchronized int await(int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		int cancelsBefore = cancels;
		waiting++;
		try {
			while (finger == null) {
				long left = end - System.currentTimeMillis();
				if (cancels != cancelsBefore) {
					return DriverDevice.ECANCELED;
				}
				if (timeoutMs >= 0 && left <= 0) {
					return DriverDevice.ETIMEDOUT;
				}
				FingerSensor.class.wait(timeoutMs < 0 ? 0 : left);
			}
			lastFinger = finger;
			return 0;
		} catch (InterruptedException e) {
			return DriverDevice.ECANCELED;
		} finally {
			waiting--;
		}
	}

	/** The finger last read, or null. */
	static synchronized byte[] last() {
		return lastFinger;
	}

	static byte[] feature(byte[] fingerName, int format) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(fingerName);
			byte[] feature = new byte[digest.length + 1];
			feature[0] = (byte) format;
			System.arraycopy(digest, 0, feature, 1, digest.length);
			return feature;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The share of equal feature bytes, format byte aside, 0 to 100. */
	static int similarity(byte[] a, byte[] b) {
		if (a == null || b == null || a.length != b.length || a.length < 2) {
			return 0;
		}
		int equal = 0;
		for (int i = 1; i < a.length; i++) {
			equal += a[i] == b[i] ? 1 : 0;
		}
		return equal * 100 / (a.length - 1);
	}

	static byte[] image(byte[] fingerName, int width, int height, int type) {
		byte[] d = feature(fingerName, 0);
		int a = (d[1] & 15) + 1;
		int b = (d[2] & 15) + 1;
		int period = 32 + (d[3] & 31);
		byte[] grey = new byte[width * height];
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % width;
			int y = i / width;
			boolean ridge = (x * a + y * b) / period % 2 == 0;
			grey[i] = (byte) (ridge ? 0 : 255);
			pixels[i] = ridge ? Color.BLACK : Color.WHITE;
		}
		if (type == FORMAT_WSQ) {
			return grey;
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Copies data into buffer: its length, or ENOSPC (negative, for device) when it won't fit. */
	static int copy(byte[] data, byte[] buffer, DriverDevice device) {
		if (data.length > buffer.length) {
			return device.error(DriverDevice.ENOSPC);
		}
		System.arraycopy(data, 0, buffer, 0, data.length);
		return data.length;
	}

	/** The similarity of the first length1 bytes of feature1 and the first length2 of feature2. */
	static int match(byte[] feature1, int length1, byte[] feature2, int length2) {
		return similarity(Arrays.copyOf(feature1, length1), Arrays.copyOf(feature2, length2));
	}
}
