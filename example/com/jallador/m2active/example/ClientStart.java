package com.jallador.m2active.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingStandIn;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.AppConfig;
import com.jallador.m2active.client.store.HelperService;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;
import storebackend.StoreBackend;

/**
 * The client's start under Robolectric: the host's part (the store backend and the billing
 * service stand-ins, running the services it starts), the client's activity, then a Lua script's
 * part through the globals, printing each delegate call.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientStart {

	/** Starts the backend on the settings' port, binds the billing stand-in, starts the client. */
	public static StoreBackend startHost(MarketBillingStandIn billing) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StoreBackend backend = new StoreBackend(URI.create(AppConfig.getInstance().getBackendUrl()).getPort());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MarketBillingStandIn.BIND_ACTION).setPackage(MarketBillingStandIn.PACKAGE),
				new ComponentName(MarketBillingStandIn.PACKAGE, "MarketBillingService"), billing);
		// setup runs onCreate, which registers Store and the custom classes in the Lua globals
		// that lua() reads.
		Robolectric.buildActivity(M2ActiveClient.class).setup();
		return backend;
	}

	/** Runs the main looper and the HelperService intents started, until done answers true (10 s at most). */
	public static void runUntil(Callable<Boolean> done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 500 rounds with a 20 ms sleep each give the 10 s bound.
		for (int i = 0; i < 500; i++) {
			// Runs tasks posted to the main looper, such as the callbacks that ApiRequest.finish
			// posts.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Robolectric only records started services, so each recorded HelperService intent is
			// run here; other intents are dropped.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (started.getComponent() != null && started.getComponent().getClassName().equals(HelperService.class.getName())) {
					// The round number serves as the start id.
					Robolectric.buildService(HelperService.class, started).create().startCommand(0, i);
				}
			}
			if (done.call()) {
				return;
			}
			// Gives background threads, such as request workers, time before the next round.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Calls a function of a Lua global, as a script would. */
	public static Object[] lua(String global, String function, Object... arguments) {
		return LuaState.call(((LuaTable) LuaState.globals.get(global)).get(function), arguments);
	}

	/** A delegate table whose functions each record their call in calls. */
	public static LuaTable delegate(final StringBuilder calls, String... names) {
		LuaTable delegate = new LuaTable();
		for (final String name : names) {
			// Each function reads its count arguments from stack slots 0 to count-1 and returns 0,
			// pushing no results.
			delegate.set(name, (LuaFunction) (state, count) -> {
				Object[] args = new Object[count];
				for (int i = 0; i < count; i++) {
					args[i] = state.get(i);
				}
				// This newline-separated log is what the runUntil conditions search.
				calls.append(name).append(Arrays.toString(args)).append('\n');
				System.out.println("delegate " + name + Arrays.toString(args));
				return 0;
			});
		}
		return delegate;
	}

	@Test
	public void start() throws Exception {
		StoreBackend backend = startHost(new MarketBillingStandIn(RuntimeEnvironment.getApplication()));
		try {
			final StringBuilder calls = new StringBuilder();
			LuaTable store = delegate(calls, "purchaseResult", "synchronizeResult");
			lua("Store", "purchase", "sword", store);
			// Waits for the backend round trip to reach the delegate's purchaseResult.
			runUntil(() -> calls.indexOf("purchaseResult") >= 0);
			System.out.println("pendingPurchases " + ((LuaTable) lua("Store", "pendingPurchases")[0]).length());
			lua("Store", "synchronize", store);
			runUntil(() -> calls.indexOf("synchronizeResult") >= 0);

			LuaTable ads = delegate(calls, "amBannerReceived", "amBannerFailed", "amInterstitialReceived",
					"amInterstitialFailed", "amInterstitialWillPresentScreen");
			LuaTable config = new LuaTable();
			config.set(1, "female");
			Object banner = lua("AMBannerView", "new", "banner-unit", ((LuaTable) LuaState.globals.get("AMBannerView")).get("BANNERSIZE_STANDARD"), ads)[0];
			lua("AMBannerView", "loadBanner", banner, config);
			// Fetches __index through the AMBannerView table and calls it with the banner and a
			// property name, as Lua does for banner.width.
			Object index = ((LuaTable) LuaState.globals.get("AMBannerView")).get("__index");
			System.out.println("banner width " + LuaState.call(index, banner, "width")[0]
					+ " height " + LuaState.call(index, banner, "height")[0]);
			Object interstitial = lua("AMInterstitial", "new", "interstitial-unit", ads)[0];
			lua("AMInterstitial", "loadInterstitial", interstitial, config);
			lua("AMInterstitial", "show", interstitial);

			lua("GoogleAnalyticsManager", "init", "UA-0000-1", 1.0);
			lua("GoogleAnalyticsManager", "logEvent", "game", "start", "level1", 1.0);
			lua("GoogleAnalyticsManager", "logPreview", "menu");
			lua("GoogleAnalyticsManager", "logPurchaseCompleted", "t1", "sword", "weapons");
			// Advances the main looper's clock by 2 s so tasks delayed up to that long run before
			// the GAV3 log is read.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3")) {
				System.out.println("analytics " + item.msg);
			}
		} finally {
			// Runs even when a step throws or runUntil times out.
			backend.stop();
		}
	}
}
