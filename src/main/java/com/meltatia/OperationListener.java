/*
 * Callback through which operations running in the background report their outcome objects.
 */
package com.meltatia;

/** Receives the results of an operation that runs in the background. */
public interface OperationListener {
	void handleResult(OperationResult result);
}
