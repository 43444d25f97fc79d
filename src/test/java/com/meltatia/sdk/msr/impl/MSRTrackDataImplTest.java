/*
 * Checks that MSRTrackDataImpl stores track bytes by index and turns driver error codes into track
 * error values. Driver codes are built as -(device << 16 | 5); for example driver(83) is -(5439488
 * | 5) = -5439493.
 */
package com.meltatia.sdk.msr.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track data, and driver codes -(device << 16 | errno) mapped to track errors. */
@RunWith(RobolectricTestRunner.class)
public class MSRTrackDataImplTest {
	private static int driver(int device) {
		return -(device << 16 | 5);
	}

	@Test
	public void givesTrackDataAndMapsDriverErrors() {
		MSRTrackDataImpl tracks = new MSRTrackDataImpl();
		byte[] track2 = "6222021234567890=2512".getBytes();
		tracks.setTrackData(1, track2);
		assertArrayEquals(track2, tracks.getTrackData(1));
		// A track that was never set returns null.
		assertNull(tracks.getTrackData(3));
		int[][] codeToError = { { driver(83), 6 }, { driver(84), 5 }, { driver(64), 4 }, { driver(70), 4 },
				{ driver(81), 4 }, { driver(82), 4 }, { driver(85), 8 }, { driver(71), 2 }, { -5, 2 }, { 0, 1 } };
		for (int[] pair : codeToError) {
			tracks.setTrackError(2, pair[0]);
			assertEquals("driver code " + pair[0], pair[1], tracks.getTrackError(2));
		}
		// Without any set, index 0 reads error 1 and index -1 reads 3.
		assertEquals(1, tracks.getTrackError(0));
		assertEquals(3, tracks.getTrackError(-1));
	}
}
