/*
 * Stand-in for Google Play services maps' MapView (a renderer and device service that can't run
 * here). It holds one GoogleMap, draws a plain background with the map's markers, and shows the
 * open info window as its child view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** Hands the view's map to the callback on the main thread. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	// The lifecycle calls that the real view needs; the stand-in has nothing to do in them.

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onLowMemory() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE3EDD5);
		for (Map.Entry<Marker, MarkerOptions> e : map.markers.entrySet()) {
			PointF p = map.toScreen(e.getKey().getPosition());
			MarkerOptions o = e.getValue();
			Bitmap icon = o.getIcon() == null ? null : BitmapFactory.decodeResource(getResources(), o.getIcon().resourceId);
			if (icon != null) {
				canvas.drawBitmap(icon, p.x - o.getAnchorU() * icon.getWidth(), p.y - o.getAnchorV() * icon.getHeight(), null);
			} else {
				// a cluster: a circle with its title, the number of schools
				paint.setColor(0xFF1E5AA8);
				canvas.drawCircle(p.x, p.y, 24, paint);
				paint.setColor(0xFFFFFFFF);
				paint.setTextSize(24);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(String.valueOf(e.getKey().getTitle()), p.x, p.y + 8, paint);
			}
		}
	}
}
