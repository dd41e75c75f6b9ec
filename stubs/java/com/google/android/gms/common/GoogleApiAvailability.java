/*
 * Stand-in for Google Play services' availability check (a device service that can't run here).
 * The stand-in device has the services: every check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No error can be resolved here. */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		return false;
	}

	public String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "ERROR " + errorCode;
	}
}
