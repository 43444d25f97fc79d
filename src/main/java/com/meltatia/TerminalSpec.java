/*
 * Read-only identity of the terminal, with every field returned as a string, the API level
 * included.
 */
package com.meltatia;

/** The terminal's identity. */
public interface TerminalSpec {
	String getModel();

	String getOSVersion();

	String getSerialNumber();

	String getManufacturer();

	String getUniqueCode();

	String getFLashID();

	String getAPILevel();

	String getHardwareVersion();

	String getModuleVersion();
}
