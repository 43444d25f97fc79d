/*
 * Checks that the cash drawer singleton sends one kick to CashDrawerInterface for each kickOut
 * between open and close, and that it refuses a kick with code -6 while closed. Each test reads
 * the kick count first and checks only the change, so kicks from other tests don't affect the
 * result.
 */
package com.meltatia.sdk.cashdrawer.impl;

import static com.meltatia.DeviceCodes.code;
import static org.junit.Assert.assertEquals;

import com.meltatia.DeviceException;
import com.meltatia.cashdrawer.CashDrawerDevice;
import com.meltatia.jniinterface.CashDrawerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashDrawerDeviceImplTest {
	@Test
	public void kicksOutOnTheNativePath() throws DeviceException {
		CashDrawerDevice drawer = CashDrawerDeviceImpl.getInstance();
		int kicks = CashDrawerInterface.getKickCount();
		drawer.open();
		drawer.kickOut();
		drawer.close();
		assertEquals(kicks + 1, CashDrawerInterface.getKickCount());
	}

	@Test
	public void kickOutBeforeOpenIsRefused() {
		int kicks = CashDrawerInterface.getKickCount();
		assertEquals(-6, code(() -> CashDrawerDeviceImpl.getInstance().kickOut()));
		assertEquals(kicks, CashDrawerInterface.getKickCount());
	}
}
