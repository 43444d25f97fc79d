/*
 * Thin entry point that exposes the device model read from the system properties.
 */
package com.meltatia.sdk.common;

import com.meltatia.sdk.util.SystemUtil;

public class Common {
	/** The raw product model, ro.product.model. */
	public static String getModel() {
		return SystemUtil.getSystemModel();
	}
}
