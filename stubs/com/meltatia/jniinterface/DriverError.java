package com.meltatia.jniinterface;

/**
 * Stand-in part: the terminal drivers' negative results, -(device code << 16 | errno).
 */
final class DriverError {
	static final int ENOENT = 2;
	static final int EBADF = 9;
	static final int EACCES = 13;
	static final int EBUSY = 16;
	static final int EINVAL = 22;
	static final int ENOSPC = 28;
	static final int ENODATA = 61;
	static final int ETIMEDOUT = 110;
	static final int ECANCELED = 125;

	static int of(int device, int errno) {
		return -(device << 16 | errno);
	}
}
