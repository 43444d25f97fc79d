/*
 * Reports device identity values for the TerminalSpec interface: the product model, the OS
 * release, the serial number, a prefixed unique code and the flash ID. The unique code and flash
 * ID both need the hardware security module through HSMInterface. Each of those methods opens the
 * module only when it is not already open, and closes it in a finally block only if it opened it,
 * so a session the caller opened stays open. The unique code prefixes a serial taken from
 * SystemUtil, from a content provider queried by package name, or from Build.SERIAL.
 */
package com.meltatia.sdk.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.meltatia.TerminalSpec;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.SystemUtil;

public class TerminalSpecImpl  implements TerminalSpec{
	//Log tag
	private static final String TAG = TerminalSpec.class.getSimpleName();
	
	//Context
	private Context mContext;
	
	/**
	 * Constructer
	 * @param context
	 */
	public TerminalSpecImpl(Context context){
		this.mContext = context;
	}
	
	/**
	 * Get product model
	 */
	@Override
	public String getModel() {
		Debug.debug("<<<<< TerminalSpecImpl getModel");
		// Trims, joins words with underscores and upper-cases the value, so a property of " Pro 5
		// " becomes "PRO_5".
		String model = SystemProperties.getSystemPropertie("ro.product.model").trim().replace(" ", "_").toUpperCase();
		Debug.debug(" TerminalSpecImpl getModel >>>>>");
		return model;
	}
	
	/**
	 * Get system OS version
	 */
	@Override
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Get terminal serial number
	 */
	@Override
	public String getSerialNumber() {
		Debug.debug("<<<<< TerminalSpecImpl getSerialNumber");
		if (SystemUtil.isLogoAisino()) {
            return SystemUtil.getCustomSN();
        }
		Debug.debug("TerminalSpecImpl getSerialNumber >>>>>");
		return android.os.Build.SERIAL;
	}

	@Override
	public String getManufacturer() {
		return "ExampleVendor";
	}

	/**
	 * Get unique code
	 */
	@Override
	public String getUniqueCode() {
		Debug.debug("<<<<<TerminalSpecImpl getUniqueCode");
		String uniqueCode = null;
		// Remembered so that the finally block closes the module only when this call opened it.
		boolean hasOpen = HSMInterface.isOpened();
		try {
			if (!hasOpen)
				HSMInterface.open();
			// With no key at slot (0, 0) there is no unique code, and the finally block still runs
			// before null is returned.
			if (!HSMInterface.isKeyExist(0, 0)) {
				return null;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (!hasOpen)
				HSMInterface.close();
		}
		if (SystemUtil.isLogoAisino()) {
			uniqueCode = "00001404" + SystemUtil.getCustomSN();
		} else {
			Uri uri;
			Cursor cursor = null;
			String sn = null;

			// Without a context, neither the provider nor Build.SERIAL is used, and uniqueCode
			// stays null.
			if (mContext != null) {
				try {
					uri = Uri.parse("content://com.com.meltatia.terminal.provider/query");
					cursor = mContext.getContentResolver().query(uri, new String[] { "sn" }, "packageName=?",
							new String[] { mContext.getPackageName() }, null);
					// Only the "sn" column of the first matching row is read.
					if (cursor != null && cursor.moveToNext()) {
						sn = cursor.getString(0);

						Log.d(TAG, String.format("find SN : %s", sn));
					}
				} catch (Exception e) {
					// A failed query leaves sn null, so the Build.SERIAL fallback below is used.
					Log.e(TAG, "find sn failed:" + e.getMessage());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// For example, if the provider has no row for this package, the result is
				// "00001604" followed by Build.SERIAL.
				uniqueCode = "00001604" + (sn == null ? android.os.Build.SERIAL : sn);
			}
		}
		Debug.debug(" TerminalSpecImpl getUniqueCode>>>>>");
		return uniqueCode;
	}

	/**
	 * @return FlashID
	 */
	@Override
	public String getFLashID() {
		Debug.debug("<<<<<TerminalSpecImpl getFLashID");
		String flashID = null;
		// Fixed 32-byte buffer that the module fills; the count it returns says how many bytes are
		// valid.
		byte[] bytesFlashID = new byte[32];
		boolean opened = false;
		// Stays 0 when the module was already open, so the read below still runs.
		int openResult = 0;
		try {
			if (!HSMInterface.isOpened()) {
				openResult = HSMInterface.open();
				opened = true;
			}
			if (openResult >= 0) {
				int len = HSMInterface.getFlashID(bytesFlashID);
				if (len > 0) {
					// Copies only the valid prefix, so unused buffer bytes are left out of the hex
					// string.
					byte[] bytes = new byte[len];
					System.arraycopy(bytesFlashID, 0, bytes, 0, len);
					flashID = ByteConvertStringUtil.bytesToHexString(bytes, true);
					Log.d(TAG, "flashID = " + flashID);
				}
			} else {
				Log.e(TAG, "Open Hardware Security Moudle failed!");
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.e(TAG, "getFlashID method that does not exist in system!");
		} finally {
			// This also runs when open() returned a negative result, because opened was set before
			// the result was checked.
			if (opened)
				HSMInterface.close();
		}
		Debug.debug(" TerminalSpecImpl getFLashID>>>>>");
		return flashID;
	}

	@Override
	public String getAPILevel() {
		return "1.0";
	}

	@Override
	public String getHardwareVersion() {
		return "1.0";
	}

	@Override
	public String getModuleVersion() {
		return null;
	}

	

}
