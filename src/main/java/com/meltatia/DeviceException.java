/*
 * Carries a numeric device code beside the message, so callers can branch on getCode instead of
 * parsing the text.
 */
package com.meltatia;

/**
 * Thrown by every device. Codes: -2 not supported, -3 timeout, -4 cancelled, -5 no permission,
 * -6 failure or bad state, -7 bad argument.
 */
public class DeviceException extends Exception {
	private final int code;

	public DeviceException(int code) {
		// The default message only names the code: code -3 gives "device error -3".
		this(code, "device error " + code);
	}

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	/** A failure that carries only its message; its code is -6. */
	public DeviceException(String message) {
		this(-6, message);
	}

	public int getCode() {
		return code;
	}
}
