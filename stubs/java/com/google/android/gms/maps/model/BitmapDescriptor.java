/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps.model;

/**
 * A marker icon: the drawable resource that the map view draws.
 */
public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
