package com.meltatia.fingerprint.aidl;

/** The fingerprint helper service: compares, identifies and converts fingerprint templates. */
interface IFPHelper {
	int compare(in byte[] fmdA, in byte[] fmdB);
	int[] identifyFmds(in byte[] fmd, in List fmdList, int threshold, int timeout);
	byte[] convertFormat(in byte[] fmd, int fromFormat, int toFormat);
	int compareByFormat(in byte[] fmdA, int formatA, in byte[] fmdB, int formatB);
}
