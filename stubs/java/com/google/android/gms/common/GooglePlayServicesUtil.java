// Stand-in for Google Play services' GooglePlayServicesUtil: services always report available (0).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the real one checks the device.
		return 0;
	}
}
