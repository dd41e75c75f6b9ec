/* Stand-in for Google Analytics (a tracking service that can't run here): hits go to the log, tag "Tracker". */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private boolean advertisingIdCollection;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", trackingId + " " + hit);
	}
}
