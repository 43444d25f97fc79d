package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/** An enroll that no finger reached within its timeout; the code is the driver's. */
public interface FingerprintTimeoutOperationResult extends OperationResult {
}
