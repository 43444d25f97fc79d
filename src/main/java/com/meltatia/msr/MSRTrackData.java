/*
 * Per-track access to the data of a swiped card, with each track's error code alongside its bytes.
 */
package com.meltatia.msr;

/**
 * The tracks of a swiped card. Track errors: 1 none, 2 other error, 3 bad index, 4 read error,
 * 5 parity, 6 LRC, 8 no stripe.
 */
public interface MSRTrackData {
	byte[] getTrackData(int trackIndex);

	int getTrackError(int trackIndex);
}
