/*
 * Callback that receives enroll progress as a status number.
 */
package com.meltatia.sdk.fingerprint.impl;

/** Told the ISO sensor's status during an enroll: 0 no finger, 1 pressed, 2 to be removed. */
public interface IsoJNIFingerprintListener {
	void callbackStatus(int info);
}
