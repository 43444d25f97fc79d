/*
 * Extends the HSM contract with private-key injection and an encrypted unique code that takes a
 * customer id and a random string.
 */
package com.unionpay.cloudpos.hsm;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;

/** The HSM's UnionPay functions: its private key and the encrypted unique code. */
public interface HSMDeviceForUnionpay extends HSMDevice {
	boolean injectPrivateKey(byte[] buff, int type) throws DeviceException;

	String getEncryptedUniqueCode(String customId, String randNum) throws DeviceException;
}
