/* Stand-in for Google Analytics (a tracking service that can't run here): hits go to the log, tag "Tracker". */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** The stand-in collects no advertising id. */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", trackingId + " " + hit);
	}
}
