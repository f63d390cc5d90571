/*
 * Runs as an Android service that passes each non-null start intent, with its start id, to the
 * StoreService held by Store. If no StoreService exists yet, the intent is dropped. Nothing can
 * bind to it, since onBind returns null.
 */
package com.jallador.m2active.client.store;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Forwards the billing intents relayed by the StoreReceiver to the active
 * StoreService, if there is one.
 */

public class HelperService extends Service {

	public HelperService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Older platform entry point; it routes intents the same way as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			handleCommand(intent, startId);
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent, startId);
		}
		return START_NOT_STICKY;
	}

	public void handleCommand(Intent intent, int startId) {
		StoreService service = Store.getService();
		if (service != null) {
			service.handleCommand(intent, startId);
		}
		return;
	}
}
