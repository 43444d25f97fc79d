/*
 * Logs debug messages under one fixed tag for the whole SDK.
 */
package com.meltatia.sdk.util;

import android.util.Log;

/** Traces the SDK's calls: "<<<<<x" on entry, "x>>>>>" on exit. */
public class Debug {
	private static final String TAG = "MeltatiaSDK";

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
