package com.meltatia.jniinterface;

/**
 * Stand-in part: a terminal driver's open state and its negative results,
 * -(device code << 16 | errno).
 */
final class DriverDevice {
	static final int ENOENT = 2;
	static final int EBADF = 9;
	static final int EACCES = 13;
	static final int EBUSY = 16;
	static final int EINVAL = 22;
	static final int ENOSPC = 28;
	static final int ENODATA = 61;
	static final int ETIMEDOUT = 110;
	static final int ECANCELED = 125;

	private final int device;
	private boolean opened;

	DriverDevice(int device) {
		this.device = device;
	}

	int error(int errno) {
		return -(device << 16 | errno);
	}

	synchronized int open() {
		if (opened) {
			return error(EBUSY);
		}
		opened = true;
		return 0;
	}

	synchronized int close() {
		int result = check();
		opened = false;
		return result;
	}

	/** 0 when the device is open, else EBADF. */
	synchronized int check() {
		return opened ? 0 : error(EBADF);
	}
}
