/*
 * Shared base for device implementations. Volatile flags record whether the device is open and
 * whether a request is running or still waiting, and guard methods turn a bad state or argument
 * into a DeviceException code. A wait and notify pair on the device object lets one thread block
 * until another thread wakes it or the timeout ends.
 */
package com.meltatia.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.OperationResult;
import com.meltatia.sdk.util.ErrorCode;

/** State and checks shared by the devices. */
public abstract class AbstractDevice {
	/**
	 * Negative Linux errno values for permission denied, timed out and cancelled, compared with
	 * the errno part of a driver result.
	 */
	private static final int ERRNO_ACCESS = -13;
	private static final int ERRNO_TIMEDOUT = -110;
	private static final int ERRNO_CANCELED = -125;

	/**
	 * Volatile so that a flag written by one thread, such as a cancelling one, is seen by a thread
	 * inside a request.
	 */
	protected volatile boolean isOpened;
	/** A request is running. */
	protected volatile boolean isRun;
	/** A running request still waits for its result; cleared when it is cancelled. */
	protected volatile boolean isWaiting;
	protected int currentID;

	protected void checkOpened() throws DeviceException {
		if (isOpened) {
			throw new DeviceException(-6, "The device is opened already.");
		}
	}

	protected void checkNotOpened() throws DeviceException {
		if (!isOpened) {
			throw new DeviceException(-6, "The device is not opened.");
		}
	}

	protected void checkDefaultID(int id) throws DeviceException {
		if (id != 0) {
			throw new DeviceException(-7, "Logical id not supported: " + id);
		}
	}

	protected void checkPending() throws DeviceException {
		if (isRun) {
			throw new DeviceException(-6, "A request is pending.");
		}
	}

	protected void checkNull(Object object) throws DeviceException {
		if (object == null) {
			throw new DeviceException(-7, "The argument is null.");
		}
	}

	/** Timeouts are in milliseconds, -1 waits for ever; returns the timeout to use. */
	protected int checkAndTransferTimeout(int timeout) throws DeviceException {
		// Both 0 and -1 pass unchanged; checkTimeoutBefore turns 0 into -3 separately.
		if (timeout < -1) {
			throw new DeviceException(-7, "Invalid timeout: " + timeout);
		}
		return timeout;
	}

	/** A timeout of 0 has passed before the request starts. */
	protected void checkTimeoutBefore(int timeout) throws DeviceException {
		if (timeout == 0) {
			throw new DeviceException(-3, "Timeout.");
		}
	}

	/** The request no longer waits: it was cancelled before it reached the device. */
	protected void checkNotWaiting() throws DeviceException {
		if (!isWaiting) {
			throw new DeviceException(-4, "The request was cancelled.");
		}
	}

	/** Throws the DeviceException for a negative driver result. */
	public static void throwsExceptionByErrorResult(int result) throws DeviceException {
		// Only the low 16 bits decide: -(0x21 << 16 | 110) gives -110 and so -3, while errno 5
		// falls to the default and gives -6. A zero or positive result also lands in the default,
		// so the callers shown test result < 0 first.
		switch (ErrorCode.transfer2SoftWareErrorCode(result)) {
		case ERRNO_TIMEDOUT:
			throw new DeviceException(-3, "Timeout, driver result " + result);
		case ERRNO_CANCELED:
			throw new DeviceException(-4, "Cancelled, driver result " + result);
		case ERRNO_ACCESS:
			throw new DeviceException(-5, "No permission, driver result " + result);
		default:
			throw new DeviceException(-6, "Driver result " + result);
		}
	}

	protected void waitUntilNotifyOrTimeout(int timeout) {
		synchronized (this) {
			try {
				// Returns on notify, on timeout or on a spurious wakeup alike, so callers must
				// check their flags again afterwards; per Object.wait, 0 means no time limit.
				wait(timeout);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the catch cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Ends a waitUntilNotifyOrTimeout of this device. */
	protected void notifyWaiting() {
		synchronized (this) {
			notifyAll();
		}
	}

	protected void handleResult(OperationListener listener, OperationResult result) {
		listener.handleResult(result);
	}

	/** Without the overlay-window permission, asks the user for it and throws -5. */
	protected void requestAlertWindowPermission(Context context) throws DeviceException {
		// Does not wait for the user: it opens the settings screen and throws -5 at once, so the
		// caller has to retry later. FLAG_ACTIVITY_NEW_TASK lets the screen start from a context
		// that is not an Activity.
		if (!Settings.canDrawOverlays(context)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			throw new DeviceException(-5, "The overlay-window permission is not granted.");
		}
	}
}
