/*
 * Static argument guards for the HSM calls; each one passes silently or throws DeviceException -7
 * naming the bad value, all through the one private check.
 */
package com.meltatia.sdk.hsm.impl;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;

import javax.security.auth.x500.X500Principal;

/** The HSM's argument checks; each throws -7 for a bad argument. */
public class ParameterUtils {
	public static void checkLengthByInt(int length) throws DeviceException {
		check(length > 0, "length " + length);
	}

	public static void checkAlgorithm(int algorithm) throws DeviceException {
		check(algorithm == HSMDevice.ALG_RSA, "algorithm " + algorithm);
	}

	public static void checkAlgorithmKeySize(int keySize) throws DeviceException {
		// Exactly these two sizes pass, so 512 or 4096 throws.
		check(keySize == 1024 || keySize == 2048, "key size " + keySize);
	}

	public static void checkAlias(String alias) throws DeviceException {
		// Null and empty strings fail; a string of spaces passes.
		check(alias != null && !alias.isEmpty(), "alias " + alias);
	}

	public static void checkBuff(byte[] buff) throws DeviceException {
		check(buff != null && buff.length > 0, "empty buffer");
	}

	public static void checkCertFormat(int format) throws DeviceException {
		check(format == HSMDevice.CERT_FORMAT_PEM || format == HSMDevice.CERT_FORMAT_DER, "format " + format);
	}

	public static void checkRootCertType(int type) throws DeviceException {
		check(type == HSMDevice.CERT_TYPE_APP_ROOT || type == HSMDevice.CERT_TYPE_COMM_ROOT, "root type " + type);
	}

	public static void checkCertType(int type) throws DeviceException {
		// Public-key certificates pass here; any other type must be one of the root types.
		if (type != HSMDevice.CERT_TYPE_PUBLIC_KEY) {
			checkRootCertType(type);
		}
	}

	/** The subject's distinguished name (RFC 2253); it must name a CN. */
	public static String checkX500PrincipalForCN(X500Principal subject) throws DeviceException {
		// The null check comes first so that getName is never called on null.
		check(subject != null, "no subject");
		String dn = subject.getName();
		// The leading comma lets a CN in first position match the same pattern: "CN=Shop,O=Acme"
		// becomes ",CN=Shop,O=Acme", which contains ",CN=". Requiring the comma also stops a value
		// that ends in CN from matching: ",OU=SCN=x" does not contain it.
		check(("," + dn).contains(",CN="), "no CN in " + dn);
		return dn;
	}

	private static void check(boolean valid, String what) throws DeviceException {
		if (!valid) {
			throw new DeviceException(-7, "Invalid argument: " + what);
		}
	}
}
