/*
 * Exposes a Lua module named Store. Its functions start purchases, resume pending ones,
 * synchronize, and list pending product ids; its constants are the result and item-type codes
 * passed to and from scripts. Each call that needs the platform first makes sure a single static
 * StoreService exists, bound to the current client activity, and then forwards to it. Listener
 * tables given by the script are kept in static fields and later receive purchaseResult or
 * synchronizeResult through callListener. A newer call replaces the earlier listener.
 */
package com.jallador.m2active.client.store;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.ScriptModule;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;

/**
 * The Store module provides support for in-app purchases and subscriptions.
 */

public class Store extends ScriptModule {

	private static volatile Store instance = null;
	/**
	 * Created lazily by ensureService and handed to HelperService through getService. It stays
	 * null until a script calls purchase, synchronize or resumePendingPurchases.
	 */
	private static StoreService service = null;
	/**
	 * The last table passed to purchase or resumePendingPurchases. It receives every later
	 * purchase result.
	 */
	private static LuaTable purchaseListener = null;
	private static LuaTable synchronizeListener = null;

	// used internally to register the module
	public static void init() {
		registerModule("Store", Store.class);
		registerFunction("pendingPurchases", new PendingPurchasesFunction());
		registerFunction("resumePendingPurchases", new ResumeFunction());
		registerFunction("purchase", new PurchaseFunction());
		registerFunction("synchronize", new SynchronizeFunction());
		registerConstant("PURCHASE_ERROR", new Double(0));
		registerConstant("PURCHASE_CANCELLED", new Double(1));
		registerConstant("PURCHASE_PENDING", new Double(2));
		registerConstant("PURCHASE_DENIED", new Double(3));
		registerConstant("PURCHASE_OK", new Double(4));
		registerConstant("SYNC_ERROR", new Double(0));
		registerConstant("SYNC_OK", new Double(1));
		registerConstant("SUBSCRIPTION", 0.0);
		registerConstant("CONSUMABLE", 1.0);
		registerConstant("NONCONSUMABLE", 2.0);
		Store.instance = new Store();
		registerInstance(Store.instance);
	}

	public static Store getInstance() {
		return instance;
	}

	protected Store() {
	}

	static StoreService getService() {
		return service;
	}

	@Override
	protected String getName() {
		return "Store";
	}

	/**
	 * result is one of the PURCHASE_ codes and reaches Lua as a Double; for example, 4 arrives as
	 * 4.0, which is PURCHASE_OK.
	 */
	public void notifyPurchaseResult(String productId, int result) {
		callListener(purchaseListener, "purchaseResult", new Object[] { productId, new Double(result) });
	}

	/**
	 * result is SYNC_ERROR (0) or SYNC_OK (1), passed to the table last given to synchronize.
	 */
	public void notifySynchronizeResult(int result) {
		callListener(synchronizeListener, "synchronizeResult", new Object[] { new Double(result) });
	}

	/**
	 * Creates the service only once. Later calls keep it, so its context and activity are those
	 * current at the first call.
	 */
	private static void ensureService() {
		if (service == null) {
			service = new StoreService();
			M2ActiveClient activity = M2ActiveClient.getInstance();
			service.setContext(activity);
			service.setActivity(activity);
			// onReceive returns at once for a null intent
			StoreReceiver helper = new StoreReceiver();
			helper.onReceive(null, null);
		}
	}

	private static class SynchronizeFunction implements LuaFunction {

		@Override
		public int call(LuaState args, int k) {
			// Exactly one argument, the listener table, is accepted. Any other count raises a
			// RuntimeException in the script.
			if (k != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting: delegate");
			}
			Store.synchronizeListener = (LuaTable) args.get(0);
			Store.ensureService();
			Store.service.synchronize();
			return 0;
		}
	}

	private static class PurchaseFunction implements LuaFunction {

		@Override
		public int call(LuaState args, int k) {
			if (k != 2 && k != 3) {
				throw new RuntimeException("Incorrect number of arguments, expecting: productid, [,item_type], delegate");
			}
			String productId = (String)args.get(0);
			int itemType = 2;
			if (k == 2) {
				// If we don't receive a type then this is non consumable
				Store.purchaseListener = (LuaTable) args.get(1);
			} else {
				// The type arrives as a Lua number and is truncated to int, so 1.9 becomes 1,
				// which is CONSUMABLE. Values other than 0, 1 or 2 after truncation are rejected.
				itemType = (int)((Double)args.get(1)).doubleValue();
				if (itemType != 0 &&
						itemType != 1 &&
						itemType != 2) {
					throw new RuntimeException(
							"The argument item_type of the purchase function can only " +
							"be Store.SUBSCRIPTION, Store.CONSUMABLE or Store.NONCONSUMABLE");
				}
				Store.purchaseListener = (LuaTable) args.get(2);
			}
			Store.ensureService();
			Store.service.purchase(productId, itemType);
			return 0;
		}
	}

	private static class ResumeFunction implements LuaFunction {

		@Override
		public int call(LuaState args, int k) {
			if (k != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting: listener");
			}
			Store.purchaseListener = (LuaTable) args.get(0);
			Store.ensureService();
			Store.service.resumePendingPurchases();
			return 0;
		}
	}

	private static class PendingPurchasesFunction implements LuaFunction {

		@Override
		public int call(LuaState args, int k) {
			if (k != 0) {
				throw new RuntimeException("Incorrect number of arguments, expecting no arguments");
			}
			// Reads storage directly, so it works before any service exists and lists every stored
			// payment, whatever its state.
			args.push(PaymentAdmin.pendingProductIds());
			return 1;
		}
	}
}
