/*
 * Result type that also exposes the fingerprint captured by a read or an enroll.
 */
package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/** A read or enroll result that carries a fingerprint. */
public interface FingerprintOperationResult extends OperationResult {
	Fingerprint getFingerprint(int userID, int fingerIndex);
}
