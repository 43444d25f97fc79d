/*
 * Test helper: fails unless the call throws DeviceException, then returns that exception's code
 * for an assertEquals.
 */
package com.meltatia;

import static org.junit.Assert.assertThrows;

/** The code of the DeviceException that a call throws. */
public final class DeviceCodes {
	public interface Call {
		void run() throws Exception;
	}

	public static int code(Call call) {
		return assertThrows(DeviceException.class, call::run).getCode();
	}
}
