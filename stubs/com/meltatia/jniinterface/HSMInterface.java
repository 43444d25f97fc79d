/*
 * Keeps every key, certificate and setting in static fields shared by all callers, and reports
 * failures as plain negative errno values rather than in DriverDevice's device-coded form. Only
 * open, close and isOpened touch the opened flag; the other calls work whether or not it is set.
 * keyEncrypt always encrypts, whatever mode, algorithm and iv say. Certificates are stored in the
 * format they were injected in and converted between PEM and DER on read when the other format is
 * asked for. Calls that fill a caller's buffer go through copy, which gives -ENOSPC when the data
 * is longer than the stated length.
 */
package com.meltatia.jniinterface;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS10CertificationRequestBuilder;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's HSM driver: RSA key pairs by alias (BouncyCastle), certificates by
 * type and alias, SM4 keys by id, the UnionPay private key, a tamper status and a flash id, all
 * in memory. Results are -errno on failure.
 */
public class HSMInterface {
	/** Opening is refused with EACCES, as for an app without the HSM permission. */
	public static boolean denyAccess;
	/** The tamper sensors' status; 0 when untouched. */
	public static int tamperStatus;
	private static final SecureRandom random = new SecureRandom();
	private static final byte[] flashId = new byte[16];
	private static final Map<String, AsymmetricCipherKeyPair> keyPairs = new HashMap<String, AsymmetricCipherKeyPair>();
	private static final Map<Integer, Map<String, byte[]>> certificates = new HashMap<Integer, Map<String, byte[]>>();
	/** The format (1 PEM, 2 DER) each certificate was injected in, by type and alias. */
	private static final Map<String, Integer> certFormats = new HashMap<String, Integer>();
	private static final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
	private static byte[] unionPayPrivateKey;
	private static boolean opened;

	static {
		random.nextBytes(flashId);
	}

	public static synchronized int open() {
		if (denyAccess) {
			return -DriverDevice.EACCES;
		}
		opened = true;
		return 0;
	}

	public static synchronized int close() {
		if (!opened) {
			return -DriverDevice.EBADF;
		}
		opened = false;
		return 0;
	}

	public static synchronized boolean isOpened() {
		return opened;
	}

	/** Loads SM4 key keyId, as the terminal's key injection does; null removes it. */
	public static synchronized void loadKey(int keyId, byte[] key) {
		if (key == null) {
			keys.remove(keyId);
		} else {
			keys.put(keyId, key.clone());
		}
	}

	public static synchronized boolean isKeyExist(int keyId, int keyType) throws NoSuchMethodException {
		return keys.containsKey(keyId);
	}

	/** SM4-ECB encrypts data in place with key keyId: its length. */
	public static synchronized int keyEncrypt(int keyId, int mode, int algorithm, byte[] data, byte[] iv)
			throws NoSuchMethodException {
		byte[] key = keys.get(keyId);
		if (key == null) {
			return -DriverDevice.ENOENT;
		}
		if (data.length % 16 != 0) {
			return -DriverDevice.EINVAL;
		}
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		for (int i = 0; i < data.length; i += 16) {
			engine.processBlock(data, i, data, i);
		}
		return data.length;
	}

	public static int getFlashID(byte[] buffer) throws NoSuchMethodException {
		System.arraycopy(flashId, 0, buffer, 0, flashId.length);
		return flashId.length;
	}

	public static synchronized int isTampered() {
		return tamperStatus;
	}

	public static synchronized int resetSensorStatus() {
		tamperStatus = 0;
		return 0;
	}

	public static int getRandom(byte[] buffer, int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, buffer, 0, length);
		return length;
	}

	/** Algorithm 1 is RSA. */
	public static synchronized int generateKeyPair(String alias, int algorithm, int keySize) {
		if (algorithm != 1) {
			return -DriverDevice.EINVAL;
		}
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, keySize, 80));
		keyPairs.put(alias, generator.generateKeyPair());
		return 0;
	}

	public static synchronized int deleteKeyPair(String alias) {
		return keyPairs.remove(alias) == null ? -DriverDevice.ENOENT : 0;
	}

	/** A PKCS#10 request for the alias's key pair and the RFC 2253 dn, signed SHA256withRSA: its length. */
	public static synchronized int generateCSR(String alias, String dn, byte[] csr, int length) {
		AsymmetricCipherKeyPair keyPair = keyPairs.get(alias);
		if (keyPair == null) {
			return -DriverDevice.ENOENT;
		}
		try {
			AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
			AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(signature);
			byte[] der = new BcPKCS10CertificationRequestBuilder(new X500Name(RFC4519Style.INSTANCE, dn), keyPair.getPublic())
					.build(new BcRSAContentSignerBuilder(signature, digest).build(keyPair.getPrivate())).getEncoded();
			return copy(der, csr, length);
		} catch (Exception e) {
			return -DriverDevice.EINVAL;
		}
	}

	public static int doRSAEncrypt(String alias, byte[] input, byte[] output, int length) {
		return rsa(true, alias, input, output, length);
	}

	public static int doRSADecrypt(String alias, byte[] input, byte[] output, int length) {
		return rsa(false, alias, input, output, length);
	}

	public static int injectPublicKeyCertificate(String alias, String issuerAlias, byte[] cert, int length, int format) {
		return injectRootCertificate(1, alias, cert, length, format);
	}

	public static synchronized int injectRootCertificate(int type, String alias, byte[] cert, int length, int format) {
		if (!certificates.containsKey(type)) {
			certificates.put(type, new LinkedHashMap<String, byte[]>());
		}
		certificates.get(type).put(alias, Arrays.copyOf(cert, length));
		certFormats.put(type + "/" + alias, format);
		return 0;
	}

	/** The certificate in the format asked for (1 PEM, 2 DER): its length. */
	public static synchronized int getCertificate(int type, String alias, byte[] cert, int length, int format) {
		byte[] stored = certificates(type).get(alias);
		if (stored == null) {
			return -DriverDevice.ENOENT;
		}
		if (format != 1 && format != 2) {
			return -DriverDevice.EINVAL;
		}
		if (format != certFormats.get(type + "/" + alias)) {
			stored = format == 2
					? Base64.getMimeDecoder().decode(new String(stored).replaceAll("-----[^-]*-----", ""))
					: ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(stored)
							+ "\n-----END CERTIFICATE-----\n").getBytes();
		}
		return copy(stored, cert, length);
	}

	public static synchronized int deleteCertificate(int type, String alias) {
		return certificates(type).remove(alias) == null ? -DriverDevice.ENOENT : 0;
	}

	/** The aliases of the type joined by ':': its length. */
	public static synchronized int queryCertLabels(int type, byte[] labels, int length) {
		return copy(String.join(":", certificates(type).keySet()).getBytes(), labels, length);
	}

	public static synchronized int saveUnionPayPrivateKey(byte[] key, int length) {
		unionPayPrivateKey = Arrays.copyOf(key, length);
		return 0;
	}

	public static synchronized int deleteUnionPayPrivateKey() {
		if (unionPayPrivateKey == null) {
			return -DriverDevice.ENOENT;
		}
		unionPayPrivateKey = null;
		return 0;
	}

	private static Map<String, byte[]> certificates(int type) {
		Map<String, byte[]> byAlias = certificates.get(type);
		return byAlias == null ? new HashMap<String, byte[]>() : byAlias;
	}

	private static synchronized int rsa(boolean encrypt, String alias, byte[] input, byte[] output, int length) {
		AsymmetricCipherKeyPair keyPair = keyPairs.get(alias);
		if (keyPair == null) {
			return -DriverDevice.ENOENT;
		}
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(encrypt, encrypt ? keyPair.getPublic() : keyPair.getPrivate());
		try {
			return copy(cipher.processBlock(input, 0, input.length), output, length);
		} catch (Exception e) {
			return -DriverDevice.EINVAL;
		}
	}

	private static int copy(byte[] data, byte[] buffer, int length) {
		if (data.length > length) {
			return -DriverDevice.ENOSPC;
		}
		System.arraycopy(data, 0, buffer, 0, data.length);
		return data.length;
	}
}
