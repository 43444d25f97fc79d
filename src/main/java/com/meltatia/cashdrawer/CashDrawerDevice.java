/*
 * Cash drawer contract: open, kick the drawer out or query its status, then close; every call can
 * fail with a DeviceException carrying one of its codes.
 */
package com.meltatia.cashdrawer;

import com.meltatia.DeviceException;

/** The cash drawer. */
public interface CashDrawerDevice {
	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	void kickOut() throws DeviceException;

	int queryStatus() throws DeviceException;
}
