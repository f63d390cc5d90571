/*
 * Stand-in for the Google Analytics v3 SDK's GAServiceManager: queues hits and, every dispatch
 * period in seconds, dispatches the queue to the log under the tag GAV3 (no network).
 */
package com.google.analytics.tracking.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();
	private final List<Map<String, String>> queue = new ArrayList<Map<String, String>>();
	private int dispatchPeriod = 1800;
	private final Runnable dispatcher = new Runnable() {
		@Override
		public void run() {
			dispatch();
		}
	};
	private Handler handler;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		dispatchPeriod = dispatchPeriodInSeconds;
	}

	synchronized void queue(Map<String, String> hit) {
		queue.add(hit);
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		if (dispatchPeriod > 0 && !handler.hasCallbacks(dispatcher)) {
			handler.postDelayed(dispatcher, dispatchPeriod * 1000L);
		}
	}

	private synchronized void dispatch() {
		for (Map<String, String> hit : queue) {
			Log.i("GAV3", "hit " + new TreeMap<String, String>(hit));
		}
		queue.clear();
	}
}
