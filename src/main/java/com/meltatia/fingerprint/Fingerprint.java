/*
 * Mutable holder for one fingerprint in three forms, passed into the device's match, store, verify
 * and convert calls.
 */
package com.meltatia.fingerprint;

import android.graphics.Bitmap;

/** A fingerprint: its feature template, its image and its WSQ image. */
public class Fingerprint {
	private byte[] feature;
	private Bitmap image;
	private byte[] wsqImage;

	public byte[] getFeature() {
		return feature;
	}

	public void setFeature(byte[] feature) {
		// Stores the array itself, not a copy, so later writes to it change this fingerprint.
		this.feature = feature;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public byte[] getWsqImage() {
		return wsqImage;
	}

	public void setWsqImage(byte[] wsqImage) {
		this.wsqImage = wsqImage;
	}
}
