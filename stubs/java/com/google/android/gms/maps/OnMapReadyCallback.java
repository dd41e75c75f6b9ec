/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
