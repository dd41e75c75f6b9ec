/*
 * Stand-in for Google Play services maps' GoogleMap (a renderer and device service that can't
 * run here). It keeps the camera, the markers and the open info window, tells the listeners, and
 * lets its MapView draw them. No person touches it, so it also takes the taps a person would make:
 * clickMarker, clickMap and clickInfoWindow.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** True when the listener handled the tap; false lets the map do its default. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole window, or null for the default frame around getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The contents of the default frame, or null for the marker's title. */
		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private Marker infoWindowMarker;

	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** The stand-in draws no my-location layer. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		if (update.scrollX != 0 || update.scrollY != 0) {
			double size = worldSize(zoom);
			target = fromWorld(worldX(target) + update.scrollX / size, worldY(target) + update.scrollY / size);
		}
		camera = new CameraPosition(target, zoom);
		placeInfoWindow();
		view.invalidate();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** The stand-in has no animation: the camera goes to the end at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.put(marker, options);
		view.invalidate();
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers.keySet());
	}

	/** Called by Marker.remove. */
	public void removeMarker(Marker marker) {
		markers.remove(marker);
		view.invalidate();
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/**
	 * Called by Marker: opens the marker's info window, closing any other, or closes it for null.
	 * The window's view is asked of the InfoWindowAdapter each time it opens.
	 */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		view.removeAllViews();
		if (marker == null) {
			return;
		}
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
			if (contents == null) {
				TextView title = new TextView(view.getContext());
				title.setText(marker.getTitle());
				title.setTextColor(Color.BLACK);
				contents = title;
			} else if (contents.getParent() != null) {
				((ViewGroup) contents.getParent()).removeView(contents);
			}
			FrameLayout frame = new FrameLayout(view.getContext());
			frame.setBackgroundColor(Color.WHITE);
			frame.setPadding(8, 8, 8, 8);
			frame.addView(contents);
			window = frame;
		}
		view.addView(window, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		placeInfoWindow();
	}

	/** Puts the open window centred just above its marker (40 px clears a marker icon). */
	private void placeInfoWindow() {
		if (infoWindowMarker == null || view.getChildCount() == 0) {
			return;
		}
		View window = view.getChildAt(0);
		window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		PointF p = toScreen(infoWindowMarker.getPosition());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) window.getLayoutParams();
		lp.leftMargin = (int) p.x - window.getMeasuredWidth() / 2;
		lp.topMargin = (int) p.y - window.getMeasuredHeight() - 40;
		window.setLayoutParams(lp);
	}

	/** A person's tap on a marker. */
	public void clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		marker.showInfoWindow();
	}

	/** A person's tap on the map where there is no marker; it closes the info window. */
	public void clickMap(LatLng latLng) {
		showInfoWindow(null);
		if (mapClickListener != null) {
			mapClickListener.onMapClick(latLng);
		}
	}

	/** A person's tap on the open info window. */
	public void clickInfoWindow() {
		if (infoWindowMarker != null && infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	// Web Mercator: the world is a square of 256 dp at zoom 0, doubling with each zoom level.

	private double worldSize(float zoom) {
		return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	private static double worldX(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	private static double worldY(LatLng p) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static LatLng fromWorld(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** Where a point is in the view, in pixels. */
	PointF toScreen(LatLng p) {
		double size = worldSize(camera.zoom);
		return new PointF(
				(float) (view.getWidth() / 2.0 + (worldX(p) - worldX(camera.target)) * size),
				(float) (view.getHeight() / 2.0 + (worldY(p) - worldY(camera.target)) * size));
	}
}
