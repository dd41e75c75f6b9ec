/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, 0, 0);
	}

	/** Keeps the zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, 0, 0);
	}

	/** Moves the camera by pixels at the current zoom; a positive y moves it south. */
	public static CameraUpdate scrollBy(float xPixel, float yPixel) {
		return new CameraUpdate(null, Float.NaN, xPixel, yPixel);
	}
}
