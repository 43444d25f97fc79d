package com.meltatia.jniinterface;

/** Stand-in for the terminal's magnetic stripe reader driver: its track count. */
public class MSRInterface {
	public static final int TRACK_COUNT = 3;
}
