/*
 * Enroll progress result; getEnrollInfo gives the status number that comes with it.
 */
package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/** An enroll status: no finger is on the sensor. */
public interface FingerprintNoneOperationResult extends OperationResult {
	int getEnrollInfo();
}
