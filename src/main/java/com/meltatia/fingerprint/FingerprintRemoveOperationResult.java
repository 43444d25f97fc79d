/*
 * Enroll progress result telling the user to lift the finger.
 */
package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/** An enroll status: the finger is to be removed. */
public interface FingerprintRemoveOperationResult extends OperationResult {
	int getEnrollInfo();
}
