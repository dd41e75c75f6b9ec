/* Stand-in for the Google Maps Android utility library's marker clustering (draws on the map stand-in). */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts one marker per cluster on the map: a lone item gets its own marker, several items one
 * default marker titled with their number.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
	private final GoogleMap map;
	private final Map<Marker, Cluster<T>> clusters = new HashMap<>();
	private final Map<T, Marker> itemMarkers = new HashMap<>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
	}

	/** Lets a subclass set the icon and title of an item's marker before it is added. */
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	/** The marker of a lone item, or null while the item is in a cluster or not on the map. */
	public Marker getMarker(T item) {
		return itemMarkers.get(item);
	}

	public Cluster<T> getCluster(Marker marker) {
		return clusters.get(marker);
	}

	/** Replaces the markers on the map with those of the new clusters. */
	public void onClustersChanged(Collection<Cluster<T>> newClusters) {
		for (Marker marker : clusters.keySet()) {
			marker.remove();
		}
		clusters.clear();
		itemMarkers.clear();
		for (Cluster<T> cluster : newClusters) {
			MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
			if (cluster.getSize() == 1) {
				T item = cluster.getItems().get(0);
				onBeforeClusterItemRendered(item, options);
				Marker marker = map.addMarker(options);
				itemMarkers.put(item, marker);
				clusters.put(marker, cluster);
			} else {
				options.title(String.valueOf(cluster.getSize()));
				clusters.put(map.addMarker(options), cluster);
			}
		}
	}
}
