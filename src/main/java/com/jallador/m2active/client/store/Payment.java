/*
 * Holds one in-app purchase keyed by product id, together with its PaymentState, store request id,
 * nonce, notification id and signed purchase data. It converts to and from a LuaTable so that
 * PaymentAdmin can save it. State is stored by name, and nonce and requestId are stored as decimal
 * strings. Only setState and setRequestId write through to storage, via the owning PaymentAdmin's
 * persist. The other setters change memory only and wait for the next save.
 */
package com.jallador.m2active.client.store;

import com.jallador.m2active.client.http.ApiRequest;
import com.jallador.m2active.log.AppLog;

import script.lua.runtime.vm.LuaTable;

/**
 * class to hold the data of a payment
 */

class Payment {

	private String productId;
	private int itemType;
	private PaymentState state;
	private boolean cancelled;
	/**
	 * The API request currently tied to this payment. toMap leaves it out, so it is gone after a
	 * save and reload.
	 */
	private ApiRequest listener;
	private long nonce;
	private long requestId;
	private String notificationId;
	private String signature;
	private String signedData;
	/**
	 * Owner used for logging and saving. It is null for the copies built by
	 * PaymentAdmin.getAllPayments. persist dereferences it, so setState and setRequestId need a
	 * non-null admin.
	 */
	PaymentAdmin admin;

	/**
	 * A new payment starts Idle and not cancelled, with nonce -5 and requestId -1. findByRequestId
	 * only matches ids of 0 or more, so -1 is never found.
	 */
	Payment(PaymentAdmin admin, String productId, int itemType) {
		this.admin = admin;
		this.productId = productId;
		this.itemType = itemType;
		this.state = PaymentState.Idle;
		this.cancelled = false;
		this.listener = null;
		this.nonce = -5L;
		this.requestId = -1L;
		this.notificationId = null;
		this.signature = null;
		this.signedData = null;
	}

	/**
	 * instanciated from a map, i.e for persistence/storage
	 */
	Payment(PaymentAdmin admin, LuaTable m) {
		this.admin = admin;
		this.productId = (String) m.get("productId");
		// A missing itemType defaults to 1, the value Store registers as CONSUMABLE.
		if (m.get("itemType") != null) {
			this.itemType = (Integer) m.get("itemType");
		} else {
			this.itemType = 1;
		}
		// The state stays Idle when the table has no state entry. stateFromName also falls back to
		// Idle on a name it does not know.
		this.state = PaymentState.Idle;
		String stateString = (String) m.get("state");
		// admin is null when the payment is loaded by getAllPayments, so logging is skipped in
		// that case.
		if (admin != null) {
			admin.log("Payment() stateString = " + stateString);
		}
		if (stateString != null) {
			this.state = stateFromName(stateString);
		}
		this.cancelled = false;
		Object cancelled = m.get("cancelled");
		if (cancelled != null) {
			this.cancelled = ((Boolean) cancelled).booleanValue();
		}
		// toMap writes the nonce as a decimal string, and it is parsed back here, so the table
		// must hold one.
		this.nonce = Long.parseLong((String) m.get("nonce"));
		// requestId falls back to -1 when the table has no entry for it.
		this.requestId = -1;
		String id_string = (String) m.get("requestId");
		if (id_string != null) {
			requestId = Long.parseLong(id_string);
		}
		this.notificationId = (String) m.get("notificationId");
		this.signature = (String) m.get("signature");
		this.signedData = (String) m.get("signedData");
	}

	/**
	 * Writes every field except listener and admin, under the same keys the map constructor reads.
	 * For example, requestId 42 is stored as "42" and parsed back to 42.
	 */
	public LuaTable toMap() {
		LuaTable m = new LuaTable();
		m.set("productId", productId);
		m.set("itemType", itemType);
		m.set("state", stateToName(state));
		m.set("cancelled", cancelled);
		m.set("nonce", Long.toString(nonce));
		m.set("requestId", Long.toString(requestId));
		m.set("notificationId", notificationId);
		m.set("signature", signature);
		m.set("signedData", signedData);
		return m;
	}

	public String getProductId() {
		return productId;
	}

	public int getItemType() {
		return itemType;
	}

	public PaymentState getState() {
		return state;
	}

	/**
	 * Saves the whole payment list at once, so a state change survives a restart.
	 */
	public void setState(PaymentState state) {
		this.state = state;
		persist();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public ApiRequest getListener() {
		return listener;
	}

	public void setListener(ApiRequest listener) {
		this.listener = listener;
	}

	public long getNonce() {
		return nonce;
	}

	public void setNonce(long nonce) {
		this.nonce = nonce;
	}

	public long getRequestId() {
		return requestId;
	}

	/**
	 * Like setState, this saves at once, so findByRequestId can still match the id after a reload.
	 */
	public void setRequestId(long id) {
		this.requestId = id;
		persist();
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSignedData() {
		return signedData;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	/**
	 * Gives the name stored under "state". A state without a case keeps the fallback string, which
	 * stateFromName reads back as Idle.
	 */
	public static String stateToName(PaymentState state) {
		String result = "Unkown";
		switch (state) {
		case Idle:
			result = "Idle";
			break;
		case BackendInitSent:
			result = "BackendInitSent";
			break;
		case BackendInitSuccess:
			result = "BackendInitSuccess";
			break;
		case BackendInitError:
			result = "BackendInitError";
			break;
		case StorePaymentRequestSent:
			result = "StorePaymentRequestSent";
			break;
		case StorePaymentSuccess:
			result = "StorePaymentSuccess";
			break;
		case StorePaymentError:
			result = "StorePaymentError";
			break;
		case BackendRegisterSent:
			result = "BackendRegisterSent";
			break;
		case BackendRegisterSuccess:
			result = "BackendRegisterSuccess";
			break;
		case BackendRegisterError:
			result = "BackendRegisterError";
			break;
		case BackendRegisterDenied:
			result = "BackendRegisterDenied";
			break;
		case PaymentComplete:
			result = "PaymentComplete";
			break;
		}
		return result;
	}

	/**
	 * Turns a stored name back into a state. An unmatched name is logged and yields Idle instead
	 * of throwing. name must not be null.
	 */
	public static PaymentState stateFromName(String name) {
		PaymentState result = PaymentState.Idle;
		if (name.equals("Idle")) {
			result = PaymentState.Idle;
		} else if (name.equals("BackendInitSent")) {
			result = PaymentState.BackendInitSent;
		} else if (name.equals("BackendInitSuccess")) {
			result = PaymentState.BackendInitSuccess;
		} else if (name.equals("BackendInitError")) {
			result = PaymentState.BackendInitError;
		} else if (name.equals("StorePaymentRequestSent")) {
			result = PaymentState.StorePaymentRequestSent;
		} else if (name.equals("StorePaymentSuccess")) {
			result = PaymentState.StorePaymentSuccess;
		} else if (name.equals("StorePaymentError")) {
			result = PaymentState.StorePaymentError;
		} else if (name.equals("BackendRegisterSent")) {
			result = PaymentState.BackendRegisterSent;
		} else if (name.equals("BackendRegisterSuccess")) {
			result = PaymentState.BackendRegisterSuccess;
		} else if (name.equals("BackendRegisterError")) {
			result = PaymentState.BackendRegisterError;
		} else if (name.equals("BackendRegisterDenied")) {
			result = PaymentState.BackendRegisterDenied;
		} else if (name.equals("PaymentComplete")) {
			result = PaymentState.PaymentComplete;
		} else {
			AppLog.error("PAY", "Payment.stateValue(" + name + ")  INVALID enum name");
		}
		return result;
	}

	/**
	 * Logs, then asks the admin to write out every payment it holds, not just this one.
	 */
	private void persist() {
		admin.log("Payment.persist" + "  productId = " + productId + " itemType = " + Integer.toString(itemType)
				+ " state = " + stateToName(state));
		admin.persist();
	}
}
