/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps;

/**
 * The map's controls; the stand-in draws none, so the settings are only kept.
 */
public class UiSettings {
	private boolean zoomControls = true, rotateGestures = true, mapToolbar = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}
}
