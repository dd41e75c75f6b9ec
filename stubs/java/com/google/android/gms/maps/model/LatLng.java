/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps.model;

import java.util.Locale;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "(%.5f, %.5f)", latitude, longitude);
	}
}
