/*
 * Hardware security module contract: keys and certificates are addressed by a string alias,
 * certificate sets by the CERT_TYPE constants and encodings by the CERT_FORMAT constants.
 * ParameterUtils checks arguments against these constants and throws -7 for any other value.
 */
package com.meltatia.hsm;

import com.meltatia.DeviceException;

import javax.security.auth.x500.X500Principal;

/** The hardware security module: random numbers, RSA key pairs, certificates. */
public interface HSMDevice {
	/**
	 * The only algorithm ParameterUtils.checkAlgorithm accepts; its checkAlgorithmKeySize allows
	 * 1024 or 2048 bits.
	 */
	int ALG_RSA = 1;

	int CERT_FORMAT_PEM = 1;
	int CERT_FORMAT_DER = 2;

	/** A certificate injected with injectPublicKeyCertificate. */
	int CERT_TYPE_PUBLIC_KEY = 1;
	/** Root certificates, injected with injectRootCertificate. */
	int CERT_TYPE_APP_ROOT = 2;
	/**
	 * ParameterUtils.checkCertType accepts PUBLIC_KEY and the two root types, while
	 * checkRootCertType rejects PUBLIC_KEY.
	 */
	int CERT_TYPE_COMM_ROOT = 3;

	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	boolean isTampered() throws DeviceException;

	boolean resetSensorStatus() throws DeviceException;

	byte[] generateRandom(int size) throws DeviceException;

	void generateKeyPair(String alias, int algorithm, int keySize) throws DeviceException;

	boolean deleteKeyPair(String alias) throws DeviceException;

	boolean injectPublicKeyCertificate(String alias, String issuerAlias, byte[] bCert, int certFormat)
			throws DeviceException;

	boolean injectRootCertificate(int certificateType, String alias, byte[] bCert, int certFormat)
			throws DeviceException;

	byte[] getCertificate(int certType, String alias, int certFormat) throws DeviceException;

	boolean deleteCertificate(int certType, String alias) throws DeviceException;

	String[] queryCertificates(int certType) throws DeviceException;

	/**
	 * ParameterUtils.checkX500PrincipalForCN requires the subject name to contain a CN attribute.
	 */
	byte[] generateCSR(String alias, X500Principal subjectName) throws DeviceException;

	byte[] encrypt(int alg, String alias, byte[] bInput) throws DeviceException;

	byte[] decrypt(int alg, String alias, byte[] bInput) throws DeviceException;

	long getFreeSpace() throws DeviceException;
}
