/*
 * Checks under Robolectric that starting the host fills the Lua global table with the Store,
 * banner, interstitial and analytics modules. The global helper reads a global as a LuaTable, and
 * assertFunctions requires each named entry in it to be a LuaFunction. The backend returned by
 * startHost is stopped at once, because the test only inspects LuaState.globals, and those were
 * filled during startup.
 */
package com.jallador.m2active.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.MarketBillingStandIn;
import com.jallador.m2active.example.ClientStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;

@RunWith(RobolectricTestRunner.class)
public class M2ActiveClientTest {

	private static LuaTable global(String name) {
		return (LuaTable) LuaState.globals.get(name);
	}

	private static void assertFunctions(String global, String... names) {
		for (String name : names) {
			assertTrue(global + "." + name, global(global).get(name) instanceof LuaFunction);
		}
	}

	@Test
	public void startRegistersTheModuleAndClassesInTheLuaGlobals() throws Exception {
		// Stopping the backend first still leaves the registered globals readable, which is all
		// the assertions below need.
		ClientStart.startHost(new MarketBillingStandIn(RuntimeEnvironment.getApplication())).stop();
		assertFunctions("Store", "purchase", "resumePendingPurchases", "synchronize", "pendingPurchases");
		// Lua numbers come back as Double, so constants are compared with 4.0 rather than 4.
		assertEquals(4.0, global("Store").get("PURCHASE_OK"));
		assertEquals(1.0, global("Store").get("SYNC_OK"));
		assertEquals(2.0, global("Store").get("NONCONSUMABLE"));
		assertFunctions("AMBannerView", "new", "loadBanner");
		assertEquals(7.0, global("AMBannerView").get("BANNERSIZE_DFP_CUSTOM"));
		// Names the banner class lacks come from its superclass View.
		assertSame(global("View").get("__index"), global("AMBannerView").get("__index"));
		assertFunctions("AMInterstitial", "new", "loadInterstitial", "show");
		assertFunctions("GoogleAnalyticsManager", "init", "logEvent", "logPreview", "logCampaign",
				"logPurchaseCompleted", "logECommerce");
		// With no saved payments, pendingPurchases returns an empty table as its first result.
		assertEquals(0, ((LuaTable) ClientStart.lua("Store", "pendingPurchases")[0]).length());
	}
}
