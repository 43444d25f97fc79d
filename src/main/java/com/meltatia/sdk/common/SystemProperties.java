/*
 * Wraps Android's property lookup so that an unset key yields an empty string.
 */
package com.meltatia.sdk.common;

/** Reads the system properties. */
public class SystemProperties {
	/** The property's value, or "" when it is not set. */
	public static String getSystemPropertie(String key) {
		return android.os.SystemProperties.get(key, "");
	}
}
