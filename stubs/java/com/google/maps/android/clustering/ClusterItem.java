/* Stand-in for the Google Maps Android utility library's marker clustering (draws on the map stand-in). */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();
}
