package com.meltatia.standin;

import com.meltatia.fingerprint.aidl.IFPHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's fingerprint helper service. Templates are one format byte and the
 * finger's data; a comparison gives their dissimilarity, 0 for the same finger up to
 * Integer.MAX_VALUE for nothing alike. Register it for the helper's component with Robolectric's
 * bindService shadow.
 */
public class FPHelperService extends IFPHelper.Stub {
	@Override
	public int compare(byte[] fmdA, byte[] fmdB) {
		if (fmdA.length != fmdB.length || fmdA.length < 2) {
			return Integer.MAX_VALUE;
		}
		int differ = 0;
		for (int i = 1; i < fmdA.length; i++) {
			differ += fmdA[i] == fmdB[i] ? 0 : 1;
		}
		return (int) ((long) Integer.MAX_VALUE * differ / (fmdA.length - 1));
	}

	/** The indexes of the templates in fmdList less dissimilar to fmd than threshold. */
	@Override
	public int[] identifyFmds(byte[] fmd, List fmdList, int threshold, int timeout) {
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < fmdList.size(); i++) {
			if (compare(fmd, (byte[]) fmdList.get(i)) < threshold) {
				found.add(i);
			}
		}
		int[] indexes = new int[found.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = found.get(i);
		}
		return indexes;
	}

	/** The template in toFormat; empty when it is not in fromFormat. */
	@Override
	public byte[] convertFormat(byte[] fmd, int fromFormat, int toFormat) {
		if (fmd.length < 2 || fmd[0] != fromFormat) {
			return new byte[0];
		}
		byte[] converted = fmd.clone();
		converted[0] = (byte) toFormat;
		return converted;
	}

	/** As compare, or -1 when a template is not in its given format. */
	@Override
	public int compareByFormat(byte[] fmdA, int formatA, byte[] fmdB, int formatB) {
		if (fmdA.length < 2 || fmdB.length < 2 || fmdA[0] != formatA || fmdB[0] != formatB) {
			return -1;
		}
		return compare(fmdA, fmdB);
	}
}
