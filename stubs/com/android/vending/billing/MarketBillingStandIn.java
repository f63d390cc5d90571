/*
 * Stand-in for the Play Store's billing service v2 (no store, no payment). A purchase is unpaid:
 * the user cancels, unless the host's own setPaid(true) made it paid. Then the order is notified,
 * its purchase information is broadcast signed with the nonce asked for, and it is owned, so
 * RESTORE_TRANSACTIONS broadcasts it again.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MarketBillingStandIn extends IMarketBillingService.Stub {

	public static final String PACKAGE = "com.android.vending";
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	private final Context context;
	private boolean paid = false;
	private long lastId = 0;
	/** Orders by notification id, in the order they were bought. */
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();

	public MarketBillingStandIn(Context context) {
		this.context = context;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String type = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putLong("REQUEST_ID", ++lastId);
		response.putInt("RESPONSE_CODE", 0);
		try {
			if ("REQUEST_PURCHASE".equals(type)) {
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
				if (paid) {
					String notifyId = "notify-" + lastId;
					orders.put(notifyId, new JSONObject().put("notificationId", notifyId)
							.put("orderId", "order-" + lastId).put("productId", request.getString("ITEM_ID"))
							.put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis()));
					broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notifyId));
				}
				broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", lastId)
						.putExtra("response_code", paid ? 0 : 1));
			} else if ("GET_PURCHASE_INFORMATION".equals(type)) {
				JSONArray asked = new JSONArray();
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					if (orders.containsKey(notifyId)) {
						asked.put(orders.get(notifyId));
					}
				}
				broadcastPurchases(request.getLong("NONCE"), asked);
			} else if ("RESTORE_TRANSACTIONS".equals(type)) {
				broadcastPurchases(request.getLong("NONCE"), new JSONArray(orders.values()));
			} else if (!"CONFIRM_NOTIFICATIONS".equals(type)) {
				response.putInt("RESPONSE_CODE", 5);
			}
		} catch (JSONException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}

	private void broadcastPurchases(long nonce, JSONArray purchases) throws JSONException {
		String signedData = new JSONObject().put("nonce", nonce).put("orders", purchases).toString();
		try {
			// The signature is a Base64 SHA-256 digest of the signed data, not the RSA signature
			// made with the app's key that the Play Store gives.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8));
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", Base64.encodeToString(digest, Base64.NO_WRAP)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
