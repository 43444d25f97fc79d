/*
 * Mutable read result: the setters fill in the code and the fingerprint, and the getters hand them
 * back. A code that was never set reads 0.
 */
package com.meltatia.sdk.fingerprint.impl;

import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintOperationResult;

/** The result of a read: its code and, on success, the fingerprint read. */
public class FingerprintOperationResultImpl implements FingerprintOperationResult {
	private int resultCode;
	private Fingerprint fingerprint;

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public int getResultCode() {
		return resultCode;
	}

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	@Override
	public Fingerprint getFingerprint(int userID, int fingerIndex) {
		// Both arguments are ignored; every call returns the one stored fingerprint, or null if
		// none was set.
		return fingerprint;
	}
}
