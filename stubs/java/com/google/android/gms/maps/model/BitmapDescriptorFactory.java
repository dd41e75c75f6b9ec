/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
