/*
 * Tests the Lua Store module against a local StoreBackend and a MarketBillingStandIn whose payment
 * outcome the test sets. setUp first clears Store's and StoreService's static state by reflection,
 * then starts the host and builds a Lua delegate that records purchaseResult and synchronizeResult
 * calls. Purchases run asynchronously, so tests wait with await until the expected callback text
 * shows up. Outcomes are read from the recorded codes, from the backend's items for the session
 * token, and from pendingPurchases.
 */
package com.jallador.m2active.client.store;

import static com.jallador.m2active.example.ClientStart.delegate;
import static com.jallador.m2active.example.ClientStart.lua;
import static com.jallador.m2active.example.ClientStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.android.vending.billing.MarketBillingStandIn;
import com.jallador.m2active.client.core.PersistenceManager;
import com.jallador.m2active.client.core.SessionTokenProvider;
import com.jallador.m2active.example.ClientStart;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import script.lua.runtime.vm.LuaTable;
import storebackend.StoreBackend;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Paid is off unless a test calls setPaid(true), which decides whether a purchase gets paid on
	 * the billing side.
	 */
	private MarketBillingStandIn billing;
	private StoreBackend backend;
	private final StringBuilder calls = new StringBuilder();
	private LuaTable listener;

	/** A new process: no store service, nothing bound, nothing queued. */
	private static void restart() throws Exception {
		// Store.service and StoreService.billingService are static, so they would otherwise carry
		// over from the previous test. restart must run before startHost.
		for (Field field : new Field[] { Store.class.getDeclaredField("service"),
				StoreService.class.getDeclaredField("billingService") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		Field pending = StoreService.class.getDeclaredField("pendingRequests");
		pending.setAccessible(true);
		((LinkedList) pending.get(null)).clear();
	}

	@Before
	public void setUp() throws Exception {
		restart();
		billing = new MarketBillingStandIn(RuntimeEnvironment.getApplication());
		backend = ClientStart.startHost(billing);
		listener = delegate(calls, "purchaseResult", "synchronizeResult");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void await(String call) throws Exception {
		// Polls until the text appears. Awaiting a prefix such as "purchaseResult[shield" avoids
		// matching an earlier callback still in calls.
		runUntil(() -> calls.indexOf(call) >= 0);
	}

	private static LuaTable pending() {
		return (LuaTable) lua("Store", "pendingPurchases")[0];
	}

	private static String acit() {
		// The session token is the key under which the backend records a user's items.
		return SessionTokenProvider.getInstance().getToken();
	}

	@Test
	public void unpaidPurchaseIsCancelledAndLeavesNothingPending() throws Exception {
		lua("Store", "purchase", "sword", listener);
		await("purchaseResult");
		// Without setPaid, the result is 1.0 rather than PURCHASE_OK (4.0), and no payment is kept
		// pending.
		assertEquals("purchaseResult[sword, 1.0]\n", calls.toString());
		assertEquals(0, pending().length());
	}

	@Test
	public void paidPurchaseIsRegisteredWithTheBackend() throws Exception {
		billing.setPaid(true);
		// 1.0 is passed as the optional item type between the product id and the delegate.
		lua("Store", "purchase", "sword", 1.0, listener);
		await("purchaseResult");
		assertEquals("purchaseResult[sword, 4.0]\n", calls.toString());
		assertTrue(backend.items(acit()).contains("sword"));
		assertEquals(0, pending().length());
	}

	@Test
	public void backendErrorOrNoBackendEndsInPurchaseError() throws Exception {
		// A 500 from /start and a stopped backend both end in code 0.0.
		backend.answer("/start", 500);
		lua("Store", "purchase", "sword", listener);
		await("purchaseResult");
		backend.stop();
		lua("Store", "purchase", "shield", listener);
		await("purchaseResult[shield");
		assertEquals("purchaseResult[sword, 0.0]\npurchaseResult[shield, 0.0]\n", calls.toString());
		assertEquals(0, pending().length());
	}

	@Test
	public void backendRefusingTheReceiptReportsAnErrorAndKeepsThePayment() throws Exception {
		billing.setPaid(true);
		String[] items = { "sword", "shield", "bow" };
		int[] statuses = { 400, 401, 500 };
		for (int i = 0; i < items.length; i++) {
			// Each /bought status gives its own code: 400 gives 0.0, 401 gives 3.0 and 500 gives
			// 2.0. Every paid payment stays pending, listed in purchase order from index 1.
			backend.answer("/bought", statuses[i]);
			lua("Store", "purchase", items[i], listener);
			await("purchaseResult[" + items[i]);
		}
		assertEquals("purchaseResult[sword, 0.0]\npurchaseResult[shield, 3.0]\npurchaseResult[bow, 2.0]\n", calls.toString());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], pending().get(i + 1));
		}
	}

	@Test
	public void purchaseRejectsBadArguments() {
		String[] errors = { "Incorrect number of arguments, expecting: productid, [,item_type], delegate",
				"The argument item_type of the purchase function can only be Store.SUBSCRIPTION, Store.CONSUMABLE or Store.NONCONSUMABLE" };
		// The first call lacks the delegate; the second passes item type 3.0, which is not
		// allowed.
		Object[][] calls = { { "sword" }, { "sword", 3.0, listener } };
		for (int i = 0; i < calls.length; i++) {
			try {
				lua("Store", "purchase", calls[i]);
				fail();
			} catch (RuntimeException e) {
				assertEquals(errors[i], e.getMessage());
			}
		}
	}

	@Test
	public void savedPaymentsAreListedAndReloadedWithTheirTypes() throws Exception {
		assertEquals(0, pending().length());
		// Payments persisted through PaymentAdmin show in pendingPurchases in creation order, the
		// cancelled one included.
		PaymentAdmin admin = new PaymentAdmin(new StoreService());
		admin.getOrCreatePayment("sword", 1).setCancelled(true);
		admin.getOrCreatePayment("shield", 0).setNonce(42);
		admin.persist();
		LuaTable ids = pending();
		assertEquals(2, ids.length());
		assertEquals("sword", ids.get(1));
		assertEquals("shield", ids.get(2));
		// A fresh PaymentAdmin reloads the cancelled flag, the item type and the nonce.
		PaymentAdmin reloaded = new PaymentAdmin(new StoreService());
		assertTrue(reloaded.findByProductId("sword").isCancelled());
		assertEquals(0, reloaded.findByProductId("shield").getItemType());
		assertEquals(42, reloaded.findByProductId("shield").getNonce());
	}

	@Test
	public void resumeCarriesASavedPaymentOnFromItsState() throws Exception {
		LuaTable payment = new LuaTable();
		payment.set("productId", "sword");
		payment.set("itemType", 2);
		payment.set("state", "StorePaymentRequestSent");
		// The nonce is saved as the string "7" in the "payments" table read on resume.
		payment.set("nonce", "7");
		LuaTable payments = new LuaTable();
		payments.set(1, payment);
		PersistenceManager.getInstance().save("payments", payments);
		// Resumed from its saved state the payment goes to the Play Store without a new /start.
		backend.answer("/start", 500);
		lua("Store", "resumePendingPurchases", listener);
		await("purchaseResult");
		// The resumed payment meets an unpaid billing side, so it reports 1.0 as an unpaid new
		// purchase does.
		assertEquals("purchaseResult[sword, 1.0]\n", calls.toString());
	}

	@Test
	public void synchronizeRestoresOwnedItems() throws Exception {
		billing.setPaid(true);
		lua("Store", "purchase", "sword", listener);
		await("purchaseResult");
		backend.stop();
		// A new backend on the same port starts without the bought item, so finding "sword"
		// afterwards proves synchronize restored it.
		backend = new StoreBackend(backendPort());
		lua("Store", "synchronize", listener);
		await("synchronizeResult");
		assertTrue(calls.toString().endsWith("synchronizeResult[1.0]\n"));
		assertTrue(backend.items(acit()).contains("sword"));
	}

	private static int backendPort() {
		return java.net.URI.create(com.jallador.m2active.client.core.AppConfig.getInstance().getBackendUrl()).getPort();
	}

	@Test
	public void synchronizeReportsBackendAndBillingErrors() throws Exception {
		// Each pass fails at one step: a 401 from /startrestore, a 401 from /restore, or (for
		// null) a billing broadcast with response_code 2. Every pass must report 0.0.
		for (String path : new String[] { "/startrestore", "/restore", null }) {
			backend.stop();
			backend = new StoreBackend(backendPort());
			if (path != null) {
				backend.answer(path, 401);
			}
			calls.setLength(0);
			lua("Store", "synchronize", listener);
			if (path == null) {
				// The broadcast is limited to the app's own package so that the client's receiver
				// gets it.
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
						.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("response_code", 2));
			}
			await("synchronizeResult");
			assertEquals(path, "synchronizeResult[0.0]\n", calls.toString());
		}
		try {
			// Without a delegate, synchronize raises instead of running.
			lua("Store", "synchronize");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Incorrect number of arguments, expecting: delegate", e.getMessage());
		}
	}
}
