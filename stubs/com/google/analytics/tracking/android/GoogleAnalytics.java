/*
 * Stand-in for the Google Analytics v3 SDK's GoogleAnalytics: one tracker per tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		if (!trackers.containsKey(trackingId)) {
			trackers.put(trackingId, new Tracker(trackingId));
		}
		return trackers.get(trackingId);
	}
}
