/* Stand-in for the Google Maps Android utility library's marker clustering (draws on the map stand-in). */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Items that share one marker; a cluster of one item is drawn as that item's own marker.
 */
public class Cluster<T extends ClusterItem> {
	private final List<T> items = new ArrayList<>();

	void add(T item) {
		items.add(item);
	}

	public List<T> getItems() {
		return items;
	}

	public int getSize() {
		return items.size();
	}

	/** The mean of the items' positions. */
	public LatLng getPosition() {
		double lat = 0, lng = 0;
		for (T item : items) {
			lat += item.getPosition().latitude;
			lng += item.getPosition().longitude;
		}
		return new LatLng(lat / items.size(), lng / items.size());
	}
}
