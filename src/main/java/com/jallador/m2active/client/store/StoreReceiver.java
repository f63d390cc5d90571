/*
 * Turns three billing broadcasts into intents for HelperService, renaming the action and the
 * extras it copies. Purchase state changes carry the signed data and signature. Notifications
 * carry the notification id. Response codes carry the request id and the code. Any other action is
 * ignored, and the action must not be null.
 */
package com.jallador.m2active.client.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StoreReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Read for every action but forwarded only with response codes. It is -1 when the
			// extra is absent.
			long requestId = intent.getLongExtra("request_id", -1);
			if (action.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")) {
				String signed_data = intent.getStringExtra("inapp_signed_data");
				String sig = intent.getStringExtra("inapp_signature");
				Intent i = new Intent("RECEIVED_STATE_CHANGED");
				i.setClass(context, HelperService.class);
				i.putExtra("RECEIVED_SIGNED_DATA", signed_data);
				i.putExtra("RECEIVED_SIGNATURE", sig);
				context.startService(i);
			}
			else if (action.equals("com.android.vending.billing.IN_APP_NOTIFY")) {
				String notifyId = intent.getStringExtra("notification_id");
				Intent i = new Intent("RECEIVED_NOTIFY");
				i.setClass(context, HelperService.class);
				i.putExtra("RECEIVED_NOTIFICATION_ID", notifyId);
				context.startService(i);
			}
			else if (action.equals("com.android.vending.billing.RESPONSE_CODE")) {
				// A missing response code is passed on as 6.
				int response_code = intent.getIntExtra("response_code", 6);
				Intent i = new Intent("RECEIVED_RESPONSE_CODE");
				i.setClass(context, HelperService.class);
				i.putExtra("RECEIVED_REQUEST_ID", requestId);
				i.putExtra("RECEIVED_RESPONSE_CODE_INDEX", response_code);
				context.startService(i);
			}
		}
		return;
	}
}
