/*
 * Process-wide static holder: getAndoridContext returns null until setAndroidContext is called,
 * and a later call replaces the stored Context.
 */
package com.meltatia.sdk.impl;

import android.content.Context;

/** Holds the app's Context, which every device uses; the app hands it in before opening one. */
public class POSTerminalImpl {
	private static Context context;

	public static void setAndroidContext(Context androidContext) {
		context = androidContext;
	}

	public static Context getAndoridContext() {
		return context;
	}
}
