/*
 * Base of every result type; callers branch on getResultCode first.
 */
package com.meltatia;

/** The outcome of an operation: 1 success, 2 cancelled, -3 error, -4 timeout. */
public interface OperationResult {
	int getResultCode();
}
