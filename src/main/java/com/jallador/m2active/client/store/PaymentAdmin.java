/*
 * Keeps the in-memory list of payments for one StoreService and mirrors it into the
 * PersistenceManager under the key "payments". The stored form is a LuaTable of payment tables
 * indexed 1, 2, 3. The constructor loads that table once; after that, every save rewrites the
 * whole entry from memory. Static helpers read the stored table directly, without an instance, for
 * callers that have no StoreService. Lookups scan the list in order by product id, listener
 * identity or request id, and return the first match or null.
 */
package com.jallador.m2active.client.store;

import com.jallador.m2active.client.core.PersistenceManager;
import com.jallador.m2active.client.core.storage.DataNotFoundException;
import com.jallador.m2active.client.core.storage.DataStoreFullException;
import com.jallador.m2active.client.core.storage.DataStoreUnavailableException;
import com.jallador.m2active.client.http.ApiRequest;
import com.jallador.m2active.log.AppLog;

import script.lua.runtime.vm.LuaTable;

import java.util.ArrayList;

/**
 * class to hold all Payments and manage their persistence
 */

class PaymentAdmin {

	/**
	 * The payments. getOrCreatePayment adds one only when no payment has that productId,
	 * while the constructor adds stored entries as they come.
	 */
	private ArrayList<Payment> payments = new ArrayList<Payment>();
	/**
	 * log dereferences this field, so it must be non-null for any payment owned by this admin to
	 * log or save.
	 */
	private StoreService store = null;

	PaymentAdmin(StoreService store) {
		this.store = store;
		// read previous state if possible
		PersistenceManager pm = PersistenceManager.getInstance();
		if (pm == null) {
			AppLog.error("PAY", "PaymentAdmin  getPersistenceManager() FAILED");
		} else {
			try {
				// Storage errors, and entries that are not tables, are logged and skipped. The
				// admin then starts with whatever could be read, possibly nothing.
				if (pm.contains("payments")) {
					AppLog.debug("PAY", "reading persisted payments");
					LuaTable ts = pm.load("payments");
					Object[] keys = ts.keys();
					for (Object key : keys) {
						try {
							LuaTable m = (LuaTable) ts.get(key);
							// Payments built here keep this admin, so later setState or
							// setRequestId calls on them save through persist.
							Payment payment = new Payment(this, m);

							log("PaymentAdmin READ TABLE" + 
									"  productId = " + payment.getProductId() + 
									" itemType = " + Integer.toString(payment.getItemType()) +
									" state  = " + Payment.stateToName(payment.getState()) +
									" nonce = " + payment.getNonce() + 
									" requestId =" + payment.getRequestId());

							payments.add(payment);
						} catch (ClassCastException e) {
							AppLog.error("PAY", "PaymentAdmin ClassCastException  key = " + key, e);
						}
					}
				} else {
					AppLog.debug("PAY", "no persisted payments found");
				}
			} catch (DataStoreUnavailableException e) {
				AppLog.error("PAY", "PaymentAdmin  DataStoreUnavailableException", e);
			} catch (DataNotFoundException e) {
				AppLog.error("PAY", "PaymentAdmin  DataNotFoundException", e);
			}
		}
	}
	
	public void log(String s) {
		store.log(s);
	}

	/**
	 * Builds copies from storage rather than from any live list, so they show the last save only.
	 * They carry a null admin, so callers should only read them.
	 */
	public static ArrayList<Payment> getAllPayments() {
		ArrayList<Payment> result = new ArrayList<Payment>();
		PersistenceManager pm = PersistenceManager.getInstance();
		if (pm == null) {
			AppLog.error("PAY", "PaymentAdmin  getPersistenceManager() FAILED");
		} else {
			try {
				if (pm.contains("payments")) {
					LuaTable ts = pm.load("payments");
					Object[] keys = ts.keys();
					for (Object key : keys) {
						try {
							LuaTable m = (LuaTable) ts.get(key);
							result.add(new Payment(null, m));
						} catch (ClassCastException e) {
							AppLog.error("PAY", "PaymentAdmin ClassCastException  key = " + key, e);
						}
					}
				}
			} catch (DataStoreUnavailableException e) {
				AppLog.error("PAY", "PaymentAdmin  DataStoreUnavailableException", e);
			} catch (DataNotFoundException e) {
				AppLog.error("PAY", "PaymentAdmin  DataNotFoundException", e);
			}
		}
		return result;
	}

	/**
	 * Returns a Lua array of the stored product ids, keyed 1.0, 2.0 and so on, in the order keys()
	 * gives them. For example, two stored payments give [1] = first id and [2] = second id. The
	 * result is empty when nothing is stored or storage fails.
	 */
	public static LuaTable pendingProductIds() {
		LuaTable result = new LuaTable();
		PersistenceManager pm = PersistenceManager.getInstance();
		if (pm == null) {
			AppLog.error("PAY", "PaymentAdmin.pendingProductIds()  getPersistenceManager FAILED");
		} else {
			try {
				if (pm.contains("payments")) {
					LuaTable ts = pm.load("payments");
					Object[] keys = ts.keys();
					int i = 1;
					for (Object key : keys) {
						LuaTable m = (LuaTable) ts.get(key);
						String productId = (String) m.get("productId");
						// Keys are Doubles, the number form Store also uses for its constants and
						// persist uses for its keys.
						result.set(new Double(i), productId);
						i++;
					}
				}
			} catch (DataStoreUnavailableException e) {
				AppLog.error("PAY", "PaymentAdmin.pendingProductIds() DataStoreUnavailableException", e);
			} catch (DataNotFoundException e) {
				AppLog.error("PAY", "PaymentAdmin.pendingProductIds() DataNotFoundException", e);
			}
		}
		return result;
	}

	/**
	 * Reuses an existing payment for the product id even when itemType differs, so the earlier
	 * itemType is kept.
	 */
	public Payment getOrCreatePayment(String productId, int itemType) {
		Payment payment = findByProductId(productId);
		if (payment == null) {
			payment = new Payment(this, productId, itemType);
			payments.add(payment);
		}
		// A payment whose backend registration failed is moved back to StorePaymentSuccess, and
		// setState saves that change at once.
		if (payment.getState() == PaymentState.BackendRegisterError) {
			payment.setState(PaymentState.StorePaymentSuccess);
		}
		return payment;
	}

	/**
	 * Payment does not override equals, so removal matches this exact object. The shortened list
	 * is saved at once.
	 */
	public void removePayment(Payment payment) {
		AppLog.debug("PAY", "removePayment: " + payment.getProductId());
		payments.remove(payment);
		persist();
	}

	/**
	 * Rebuilds the table in list order with keys 1.0, 2.0 and so on, and replaces the whole stored
	 * entry. For example, three payments give keys 1 to 3, and a payment removed since the last
	 * save is gone from storage. Save errors are only logged, so memory and storage can differ
	 * afterwards.
	 */
	public void persist() {
		AppLog.debug("PAY", "persisting payments");
		LuaTable ts = new LuaTable();
		int i = 1;
		for (Payment payment : payments) {
			log("PaymentAdmin.persist()  productId = " + payment.getProductId() + 
					" state = " + Payment.stateToName(payment.getState()) + 
					" nonce = " + payment.getNonce() +
					" requestId =" + Long.toString(payment.getRequestId()));
			ts.set(new Double(i), payment.toMap());
			i++;
		}
		PersistenceManager pm = PersistenceManager.getInstance();
		if (pm == null) {
			AppLog.error("PAY", "PaymentAdmin.persist()  getPersistenceManager() FAILED");
		} else {
			try {
				pm.save("payments", ts);
			} catch (DataStoreUnavailableException e) {
				AppLog.error("PAY", "PaymentAdmin.persist() DataStoreUnavailableException", e);
			} catch (DataStoreFullException e) {
				AppLog.error("PAY", "PaymentAdmin.persist() DataStoreFullException", e);
			}
		}
	}

	/**
	 * A null productId never matches. Every held payment needs a non-null productId, since equals
	 * is called on it.
	 */
	public Payment findByProductId(String productId) {
		Payment result = null;
		if (productId != null) {
			for (Payment payment : payments) {
				if (payment.getProductId().equals(productId)) {
					result = payment;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Matches by identity rather than equals, so only the exact ApiRequest set on a payment is
	 * found.
	 */
	public Payment findByListener(ApiRequest listener) {
		Payment result = null;
		if (listener != null) {
			for (Payment payment : payments) {
				if (payment.getListener() == listener) {
					result = payment;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Negative ids, such as the -1 default, never match, so payments without a request id are not
	 * found.
	 */
	public Payment findByRequestId(long id) {
		Payment result = null;
		if (id >= 0) {
			for (Payment payment : payments) {
				if (payment.getRequestId() == id) {
					result = payment;
					break;
				}
			}
		}
		return result;
	}
}
