/*
 * Fingerprint reader contract covering single reads, enrollment into indexed template slots,
 * verification and template conversion. Reads and enrolls come in two styles: waitForFingerprint
 * blocks up to the timeout and returns its result, while the listen methods take an
 * OperationListener that is handed OperationResult objects. The results given to an enroll
 * listener can include the enroll-status types, so the listener must check which type it received
 * before casting. The byte-array methods declare RemoteException as well, because they go through
 * the helper service rather than the sensor.
 */
package com.meltatia.fingerprint;

import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

import java.util.List;

/**
 * The fingerprint reader. Logical id 0 is the plain sensor; ids 1 and 2 are the ISO sensor with
 * stored templates and the helper service (compare, identify, convertFormat, compareByFormat).
 */
public interface FingerprintDevice {
	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException;

	void listenForFingerprint(OperationListener listener, int timeout) throws DeviceException;

	int match(Fingerprint template1, Fingerprint template2) throws DeviceException;

	int enroll(int index, int timeout) throws DeviceException;

	void listenForEnroll(OperationListener listener, int timeout) throws DeviceException;

	int verifyAll(int timeout) throws DeviceException;

	int verifyAgainstUserId(int index, int timeout) throws DeviceException;

	int verifyAgainstFingerprint(Fingerprint template, int timeout) throws DeviceException;

	int storeFeature(int index, Fingerprint template) throws DeviceException;

	int[] listAllFingersStatus() throws DeviceException;

	int delFinger(int index) throws DeviceException;

	int delAllFingers() throws DeviceException;

	Fingerprint getFingerprint(int type) throws DeviceException;

	Fingerprint getFingerprint(int userID, int type) throws DeviceException;

	int convertFormat(Fingerprint fp1, int format1, Fingerprint fp2, int format2) throws DeviceException;

	int getId() throws DeviceException;

	int compare(byte[] fmdA, byte[] fmdB) throws RemoteException, DeviceException;

	/**
	 * fmdBBuffer is a raw List, so its element type is not checked at compile time.
	 */
	int[] identify(byte[] fmd, List fmdBBuffer, int timeout) throws RemoteException, DeviceException;

	byte[] convertFormat(byte[] fmdA, int fromFormat, int toFormat) throws RemoteException, DeviceException;

	int compareByFormat(byte[] fmdA, int formatA, byte[] fmdB, int formatB) throws RemoteException, DeviceException;
}
