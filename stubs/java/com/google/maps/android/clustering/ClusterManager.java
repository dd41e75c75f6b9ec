/* Stand-in for the Google Maps Android utility library's marker clustering (draws on the map stand-in). */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups its items anew when the zoom changes or the items do: the items in one cell of a grid
 * make one cluster. A cell spans 100/256 of the world's width at zoom 0 and halves with each zoom
 * level, so clusters break up as the map zooms in.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	private static final double CELL_DEGREES_AT_ZOOM_0 = 360.0 * 100 / 256;

	private final MarkerManager markerManager = new MarkerManager();
	private final List<T> items = new ArrayList<>();
	private DefaultClusterRenderer<T> renderer;
	private OnClusterItemClickListener<T> itemClickListener;
	private OnClusterClickListener<T> clusterClickListener;
	private boolean itemsChanged = true;
	private float clusteredZoom = Float.NaN;

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public ClusterManager(Context context, GoogleMap map) {
		renderer = new DefaultClusterRenderer<>(context, map, this);
	}

	public MarkerManager getMarkerManager() {
		return markerManager;
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
		itemsChanged = true;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		itemClickListener = listener;
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		clusterClickListener = listener;
	}

	public void addItem(T item) {
		items.add(item);
		itemsChanged = true;
	}

	public void clearItems() {
		items.clear();
		itemsChanged = true;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// a pan keeps the clusters
		if (!itemsChanged && position.zoom == clusteredZoom) {
			return;
		}
		itemsChanged = false;
		clusteredZoom = position.zoom;
		double cell = CELL_DEGREES_AT_ZOOM_0 / Math.pow(2, position.zoom);
		Map<String, Cluster<T>> cells = new LinkedHashMap<>();
		for (T item : items) {
			LatLng p = item.getPosition();
			String key = (long) Math.floor(p.latitude / cell) + ":" + (long) Math.floor(p.longitude / cell);
			Cluster<T> cluster = cells.get(key);
			if (cluster == null) {
				cluster = new Cluster<>();
				cells.put(key, cluster);
			}
			cluster.add(item);
		}
		renderer.onClustersChanged(cells.values());
	}

	/** Hands a tap on one of its markers to the item or the cluster listener. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Cluster<T> cluster = renderer.getCluster(marker);
		if (cluster == null) {
			return false;
		}
		if (cluster.getSize() == 1) {
			return itemClickListener != null && itemClickListener.onClusterItemClick(cluster.getItems().get(0));
		}
		return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
	}
}
