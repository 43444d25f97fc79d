/*
 * Reads the terminal's identity from system properties and package info. An unset property reads
 * as an empty string, so each check here answers false for it rather than failing.
 */
package com.meltatia.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meltatia.sdk.common.SystemProperties;

public class SystemUtil {
	/** The terminal's logo: "CUP" (UnionPay) or "AISINO". */
	public static final String KEY_LOGO = "ro.meltatia.logo";
	/** The customer's serial number on Aisino terminals. */
	public static final String KEY_CUSTOM_SN = "ro.meltatia.custom_sn";

	/** The version code of an installed app, -1 when it is not installed. */
	public static int getAPPVersionCodeFromAPP(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getSystemModel() {
		return SystemProperties.getSystemPropertie("ro.product.model");
	}

	public static boolean isModelWizarpos() {
		// The model is uppercased before the comparison, so the prefix match ignores case.
		return getSystemModel().toUpperCase().startsWith("WIZARPOS");
	}

	public static boolean isLogoCUP() {
		// With the literal first, a null would give false instead of throwing; an unset property
		// reads "" and also gives false.
		return "CUP".equalsIgnoreCase(SystemProperties.getSystemPropertie(KEY_LOGO));
	}

	public static boolean isLogoAisino() {
		return "AISINO".equalsIgnoreCase(SystemProperties.getSystemPropertie(KEY_LOGO));
	}

	public static String getCustomSN() {
		// Returns "" when the property is unset.
		return SystemProperties.getSystemPropertie(KEY_CUSTOM_SN);
	}
}
