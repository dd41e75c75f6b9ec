/* Stand-in for the Google Maps Android utility library's marker clustering (draws on the map stand-in). */
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The clustering's info window adapter. Nothing gives it windows of its own, so the map shows
 * its default window.
 */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
