/* Stand-in for Google Play services maps (a renderer and device service that can't run here). */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MapsInitializer {
	/** The stand-in needs no setup. */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
