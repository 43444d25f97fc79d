/*
 * Holds the raw bytes and the driver error code for each magnetic-stripe track, filled through the
 * protected setters. The getters accept only track indexes 0 to 2. getTrackError turns a track's
 * stored error into a result code, first converting it through ErrorCode and then matching it
 * against fixed hardware codes.
 */
package com.meltatia.sdk.msr.impl;

import com.meltatia.jniinterface.MSRInterface;
import com.meltatia.msr.MSRTrackData;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;

public class MSRTrackDataImpl implements MSRTrackData{
	private byte[][] trackData = new byte[MSRInterface.TRACK_COUNT][]; 
	
	
	private int[] trackError = new int[MSRInterface.TRACK_COUNT];
	
	/**
	 * Converted hardware codes that count as a general read failure, which getTrackError maps to
	 * result 4.
	 */
	private static final int[] HARD_ERROR_READ = new int[9];
	
	private static final int HARD_ERROR_LRC = -83;
	
	private static final int HARD_ERROR_PARITY = -84;
	
	private static final int HARD_ERROR_NO_STRIPE = -85;
	
	static {
		HARD_ERROR_READ[0] = -64;
		HARD_ERROR_READ[1] = -65;
		HARD_ERROR_READ[2] = -66;
		HARD_ERROR_READ[3] = -67;
		HARD_ERROR_READ[4] = -68;
		HARD_ERROR_READ[5] = -69;
		HARD_ERROR_READ[6] = -70;
		HARD_ERROR_READ[7] = -81;
		HARD_ERROR_READ[8] = -82;
	}
	
	protected void setTrackData(int index, byte[] data) {
		// Stores the array reference as given, without copying it.
		trackData[index] = data;
	}
	
	protected void setTrackError(int index, int error) {
		trackError[index] = error;
	}

	@Override
	public byte[] getTrackData(int trackIndex) {
		switch (trackIndex) {
		case 0:
		case 1:
		case 2:
			// Null if no data was set for this track.
			return trackData[trackIndex];
		default:
			return null;
		}
	}

	@Override
	public int getTrackError(int trackIndex) {
		Debug.debug("<<<<< MSRTrackDataImpl getTrackError");
		// Result 1 is kept for a track whose stored error is zero or positive.
		int result = 1;
		switch (trackIndex) {
		case 0:
		case 1:
		case 2:
			break;
		default:
			Debug.debug(" MSRTrackDataImpl getTrackError>>>>>");
			// Any index outside 0 to 2 gives result 3.
			return 3;
		}
		// Map the negative driver error of the track to a track error result
		if (trackError[trackIndex] < 0) {
			// The checks below compare the converted value, for example -83 gives 6, -84 gives 5,
			// -66 gives 4, -85 gives 8, and any other code gives 2.
			int hardErrorCode = ErrorCode.transfer2HardWareErrorCode(trackError[trackIndex]);
			if (hardErrorCode == HARD_ERROR_LRC) {
				result = 6;
			} else if (hardErrorCode == HARD_ERROR_PARITY) {
				result = 5;
			} else if (isContains(HARD_ERROR_READ, hardErrorCode)) {
				result = 4;
			} else if (hardErrorCode == HARD_ERROR_NO_STRIPE) {
				result = 8;
			} else {
				result = 2;
			}
		}
		Debug.debug(" MSRTrackDataImpl getTrackError>>>>>");
		return result;
	}

	private boolean isContains(int[] arrays, int value) {
		// Linear scan, so the first equal item returns true.
		for (int item : arrays) {
			if (item == value) {
				return true;
			}
		}
		return false;
	}
}
