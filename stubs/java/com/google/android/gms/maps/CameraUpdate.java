/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A change of the camera: a new target and/or zoom, or a scroll in pixels.
 */
public class CameraUpdate {
	final LatLng target;
	final float zoom;
	final float scrollX, scrollY;

	CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY) {
		this.target = target;
		this.zoom = zoom;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}
}
