/*
 * Exercises the HSMDeviceImpl singleton, cast to HSMDeviceForUnionpay, against HSMInterface, whose
 * static fields and loadKey calls set what the device sees. The Before method opens the device and
 * the After method closes it, so a test that closes it must reopen it before it ends. Results are
 * checked independently with Bouncy Castle: RSA for key pairs and CSRs, and SM4 for the unique
 * code. Static settings such as denyAccess and loaded keys are reset in finally blocks so later
 * tests see the defaults.
 */
package com.meltatia.sdk.hsm.impl;

import static com.meltatia.DeviceCodes.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.SystemUtil;
import com.meltatia.standin.TerminalProvider;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/** HSM jobs through the HSM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HSMDeviceImplTest {
	private final HSMDeviceForUnionpay hsm = (HSMDeviceForUnionpay) HSMDeviceImpl.getInstance();

	@Before
	public void open() throws DeviceException {
		POSTerminalImpl.setAndroidContext(RuntimeEnvironment.getApplication());
		hsm.open();
	}

	@After
	public void close() throws DeviceException {
		hsm.close();
	}

	@Test
	public void opensOnlyOnceAndWithPermission() throws Exception {
		// The Before method already opened the device, so a second open gives -6.
		assertEquals(-6, code(hsm::open));
		hsm.close();
		HSMInterface.denyAccess = true;
		try {
			// With denyAccess set, open gives -5. The finally block reopens the device so the
			// After close still finds it open.
			assertEquals(-5, code(hsm::open));
		} finally {
			HSMInterface.denyAccess = false;
			hsm.open();
		}
		// Asking for zero random bytes gives -7, and two 16-byte draws differ.
		assertEquals(-7, code(() -> hsm.generateRandom(0)));
		byte[] random = hsm.generateRandom(16);
		assertEquals(16, random.length);
		assertFalse(Arrays.equals(random, hsm.generateRandom(16)));
		// getFreeSpace gives -2 even while the device is open.
		assertEquals(-2, code(hsm::getFreeSpace));
	}

	@Test
	public void tamperRulesOfBothModels() throws Exception {
		// On the default model, bit 0x8000 alone does not count as tampered but 0x8001 does. On
		// WIZARPOS_1 a status of 1 counts, and resetSensorStatus clears it.
		HSMInterface.tamperStatus = 0x8000;
		assertFalse(hsm.isTampered());
		HSMInterface.tamperStatus = 0x8001;
		assertTrue(hsm.isTampered());
		ShadowSystemProperties.override("ro.product.model", "WIZARPOS_1");
		HSMInterface.tamperStatus = 1;
		assertTrue(hsm.isTampered());
		assertEquals(1, ((HSMDeviceImpl) hsm).getIsTampered());
		assertTrue(hsm.resetSensorStatus());
		assertFalse(hsm.isTampered());
	}

	@Test
	public void keyPairsEncryptDecryptAndSignCsrs() throws Exception {
		// A 1024-bit key gives 1024 / 8 = 128 bytes of ciphertext, and decrypt returns the
		// original 9 bytes.
		hsm.generateKeyPair("pair", HSMDevice.ALG_RSA, 1024);
		byte[] secret = "PIN block".getBytes();
		byte[] encrypted = hsm.encrypt(HSMDevice.ALG_RSA, "pair", secret);
		assertEquals(128, encrypted.length);
		assertArrayEquals(secret, hsm.decrypt(HSMDevice.ALG_RSA, "pair", encrypted));

		X500Principal subject = new X500Principal("CN=Terminal 7,O=Shop");
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(hsm.generateCSR("pair", subject));
		assertEquals(subject, new X500Principal(csr.getSubject().getEncoded()));
		// The signature checks out against the public key the CSR carries, so the HSM signed it
		// with the pair's private key.
		assertTrue(csr.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
				new DefaultDigestAlgorithmIdentifierFinder()).build(PublicKeyFactory.createKey(csr.getSubjectPublicKeyInfo()))));
		PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine()); // the CSR carries the pair's public key
		rsa.init(true, PublicKeyFactory.createKey(csr.getSubjectPublicKeyInfo()));
		assertArrayEquals(secret, hsm.decrypt(HSMDevice.ALG_RSA, "pair", rsa.processBlock(secret, 0, secret.length)));

		// A subject without a CN gives -7, and so do an empty name, algorithm 2 and a 1000-bit
		// size.
		assertEquals(-7, code(() -> hsm.generateCSR("pair", new X500Principal("O=Shop"))));
		assertEquals(-7, code(() -> hsm.generateKeyPair("", HSMDevice.ALG_RSA, 1024)));
		assertEquals(-7, code(() -> hsm.generateKeyPair("x", 2, 1024)));
		assertEquals(-7, code(() -> hsm.generateKeyPair("x", HSMDevice.ALG_RSA, 1000)));
		// deleteKeyPair returns true once. After that, encrypt and a second delete both give -6.
		assertTrue(hsm.deleteKeyPair("pair"));
		assertEquals(-6, code(() -> hsm.encrypt(HSMDevice.ALG_RSA, "pair", secret)));
		assertEquals(-6, code(() -> hsm.deleteKeyPair("pair")));
	}

	@Test
	public void injectsQueriesAndDeletesCertificates() throws Exception {
		byte[] cert = "-----BEGIN CERTIFICATE-----".getBytes();
		// queryCertificates returns null, not an empty array, when no certificate of that type
		// exists.
		assertNull(hsm.queryCertificates(HSMDevice.CERT_TYPE_COMM_ROOT));
		assertTrue(hsm.injectRootCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "root1", cert, HSMDevice.CERT_FORMAT_PEM));
		assertTrue(hsm.injectRootCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "root2", new byte[] { 1 }, HSMDevice.CERT_FORMAT_DER));
		assertTrue(hsm.injectPublicKeyCertificate("term", "root1", cert, HSMDevice.CERT_FORMAT_PEM));
		assertArrayEquals(cert, hsm.getCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "root1", HSMDevice.CERT_FORMAT_PEM));
		assertArrayEquals(cert, hsm.getCertificate(HSMDevice.CERT_TYPE_PUBLIC_KEY, "term", HSMDevice.CERT_FORMAT_PEM));
		// Only the two roots are listed under CERT_TYPE_APP_ROOT, and the public-key certificate
		// term is not.
		assertArrayEquals(new String[] { "root1", "root2" }, hsm.queryCertificates(HSMDevice.CERT_TYPE_APP_ROOT));
		// A certificate stored as DER and requested as PEM is base64-wrapped: the single byte 1
		// encodes as AQ== between the header and footer lines.
		assertEquals("-----BEGIN CERTIFICATE-----\nAQ==\n-----END CERTIFICATE-----\n",
				new String(hsm.getCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "root2", HSMDevice.CERT_FORMAT_PEM)));
		assertTrue(hsm.deleteCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "root1"));
		assertArrayEquals(new String[] { "root2" }, hsm.queryCertificates(HSMDevice.CERT_TYPE_APP_ROOT));
		assertEquals(-6, code(() -> hsm.getCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "root1", HSMDevice.CERT_FORMAT_PEM)));
		// Root injection refuses the public-key type and format 9. Querying type 7 and injecting
		// empty data are also refused with -7.
		assertEquals(-7, code(() -> hsm.injectRootCertificate(HSMDevice.CERT_TYPE_PUBLIC_KEY, "r", cert, HSMDevice.CERT_FORMAT_PEM)));
		assertEquals(-7, code(() -> hsm.injectRootCertificate(HSMDevice.CERT_TYPE_APP_ROOT, "r", cert, 9)));
		assertEquals(-7, code(() -> hsm.queryCertificates(7)));
		assertEquals(-7, code(() -> hsm.injectPublicKeyCertificate("term", "root1", new byte[0], HSMDevice.CERT_FORMAT_PEM)));
	}

	@Test
	public void keepsTheUnionPayPrivateKeyOnCupTerminalsOnly() throws Exception {
		byte[] key = { 1, 2, 3 };
		// Without the CUP logo, injectPrivateKey returns false. With it, the key is stored under
		// pk2048, and deleteKeyPair returns true once and then false rather than throwing.
		assertFalse(hsm.injectPrivateKey(key, HSMDevice.CERT_FORMAT_DER));
		ShadowSystemProperties.override(SystemUtil.KEY_LOGO, "CUP");
		assertTrue(hsm.injectPrivateKey(key, HSMDevice.CERT_FORMAT_DER));
		assertTrue(hsm.deleteKeyPair("pk2048"));
		assertFalse(hsm.deleteKeyPair("pk2048"));
	}

	@Test
	public void encryptsTheUniqueCodeWithTheAppsKey() throws Exception {
		// The provider row maps this app's package name to key ID 5, the key
		// getEncryptedUniqueCode reads.
		Robolectric.setupContentProvider(TerminalProvider.class, "com.com.meltatia.terminal.provider");
		ContentValues row = new ContentValues();
		row.put("packageName", RuntimeEnvironment.getApplication().getPackageName());
		row.put("keyID", 5);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://com.com.meltatia.terminal.provider/query"), row);
		// The code is null before key 5 is loaded.
		assertNull(hsm.getEncryptedUniqueCode("CUSTOMER-1", "1234"));
		byte[] key = "0123456789abcdef".getBytes();
		HSMInterface.loadKey(5, key);
		try {
			String code = hsm.getEncryptedUniqueCode("CUSTOMER-1", "1234");
			// The input is the two arguments joined, "CUSTOMER-1" + "1234". The result is the same
			// on repeated calls and changes when the second argument changes.
			assertEquals(expected(key, "CUSTOMER-11234"), code);
			assertEquals(code, hsm.getEncryptedUniqueCode("CUSTOMER-1", "1234"));
			assertNotEquals(code, hsm.getEncryptedUniqueCode("CUSTOMER-1", "1235"));
		} finally {
			// Unloading the key keeps it from reaching other tests that share HSMInterface.
			HSMInterface.loadKey(5, null);
		}
	}

	/** XOR of the 16-byte blocks as hex, halves A and B: SM4(SM4(A) ^ B), first 8 hex digits. */
	private static String expected(byte[] key, String source) {
		// "CUSTOMER-11234" is 14 bytes, and (14 + 15) / 16 * 16 = 16, so two zero bytes are
		// appended and the XOR loop leaves that single block as it is.
		byte[] padded = Arrays.copyOf(source.getBytes(), (source.length() + 15) / 16 * 16);
		byte[] xor = new byte[16];
		for (int i = 0; i < padded.length; i++) {
			xor[i % 16] ^= padded[i];
		}
		// 16 bytes give 32 hex characters, so A and B are 16 ASCII bytes each, one SM4 block
		// apiece.
		String hex = ByteConvertStringUtil.bytesToHexString(xor, true);
		SM4Engine sm4 = new SM4Engine();
		sm4.init(true, new KeyParameter(key));
		byte[] a = hex.substring(0, 16).getBytes();
		byte[] b = hex.substring(16).getBytes();
		// processBlock encrypts in place, so a holds SM4(A) before the XOR with B.
		sm4.processBlock(a, 0, a, 0);
		for (int i = 0; i < 16; i++) {
			a[i] ^= b[i];
		}
		sm4.processBlock(a, 0, a, 0);
		return ByteConvertStringUtil.bytesToHexString(a, true).substring(0, 8);
	}
}
