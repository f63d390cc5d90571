/*
 * Stand-in for the Google Analytics v3 SDK's Tracker: its own fields go with every hit it sends,
 * under the hit's fields, and the hit is queued for dispatch.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(fields);
		all.putAll(hit);
		GAServiceManager.getInstance().queue(all);
	}
}
