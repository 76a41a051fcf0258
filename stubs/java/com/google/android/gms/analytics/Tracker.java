// Stand-in for Google Play services' analytics Tracker: ignores its switches and logs each hit it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}

	public void send(Map<String, String> params) {
		// Only logs; the real Tracker dispatches hits to Analytics.
		Log.i("Tracker", trackingId + " " + params);
	}
}
