/*
 * Enroll progress result reported while the finger rests on the sensor.
 */
package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/** An enroll status: a finger is pressed on the sensor. */
public interface FingerprintPressOperationResult extends OperationResult {
	int getEnrollInfo();
}
