/*
 * Checks how TerminalSpecImpl derives the model, serial number, unique code and flash ID from
 * system properties, Build.SERIAL, TerminalProvider rows and HSMInterface. Build.SERIAL is a
 * static final field, so the tests set it by reflection. The serial source changes when the logo
 * property is AISINO and a custom serial is set.
 */
package com.meltatia.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import com.meltatia.TerminalSpec;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.SystemUtil;
import com.meltatia.standin.TerminalProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Terminal identity jobs. */
@RunWith(RobolectricTestRunner.class)
public class TerminalSpecImplTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TerminalSpec spec = new TerminalSpecImpl(app);

	@Test
	public void givesModelAndSerialNumber() {
		ShadowSystemProperties.override("ro.product.model", " my model ");
		// The model is trimmed, upper-cased and has its inner space replaced by an underscore, so
		// " my model " becomes "MY_MODEL".
		assertEquals("MY_MODEL", spec.getModel());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-BUILD");
		assertEquals("SN-BUILD", spec.getSerialNumber());
		ShadowSystemProperties.override(SystemUtil.KEY_LOGO, "AISINO");
		ShadowSystemProperties.override(SystemUtil.KEY_CUSTOM_SN, "SN-CUSTOM");
		assertEquals("SN-CUSTOM", spec.getSerialNumber());
	}

	@Test
	public void givesTheUniqueCodeOnlyWithTheHsmKey() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-BUILD");
		// Without key 0 in HSMInterface the unique code is null. With the key, the code is a fixed
		// prefix plus the serial: 00001604 normally, and 00001404 on AISINO with the custom
		// serial.
		assertNull(spec.getUniqueCode());
		HSMInterface.loadKey(0, new byte[16]);
		try {
			assertEquals("00001604SN-BUILD", spec.getUniqueCode());
			Robolectric.setupContentProvider(TerminalProvider.class, "com.com.meltatia.terminal.provider");
			ContentValues row = new ContentValues();
			row.put("packageName", app.getPackageName());
			row.put("sn", "SN-PROVIDER");
			app.getContentResolver().insert(Uri.parse("content://com.com.meltatia.terminal.provider/query"), row);
			// A provider row for this package takes precedence over Build.SERIAL as the serial.
			assertEquals("00001604SN-PROVIDER", spec.getUniqueCode());
			// A spec built with a null context returns null.
			assertNull(new TerminalSpecImpl(null).getUniqueCode());
			ShadowSystemProperties.override(SystemUtil.KEY_LOGO, "AISINO");
			ShadowSystemProperties.override(SystemUtil.KEY_CUSTOM_SN, "SN-CUSTOM");
			HSMInterface.open();
			assertEquals("00001404SN-CUSTOM", spec.getUniqueCode());
			assertTrue(HSMInterface.isOpened()); // the caller's session stays open
		} finally {
			HSMInterface.loadKey(0, null);
			HSMInterface.close();
		}
	}

	@Test
	public void givesTheFlashIdInHex() throws Exception {
		byte[] flash = new byte[32];
		int length = HSMInterface.getFlashID(flash);
		// The flash ID is the hex of the bytes getFlashID reports, cut to the returned length, and
		// the HSM is closed afterwards.
		assertEquals(ByteConvertStringUtil.bytesToHexString(Arrays.copyOf(flash, length), true), spec.getFLashID());
		assertFalse(HSMInterface.isOpened());
	}
}
