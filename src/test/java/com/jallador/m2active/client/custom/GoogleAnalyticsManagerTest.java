/*
 * Checks the Lua GoogleAnalyticsManager module by reading the hits it logs under the "GAV3" tag.
 * setUp starts the host and uses reflection to reset the manager's static trackingId and started
 * fields, so every test begins uninitialised and with no session started. hits() advances the main
 * looper so that queued hits are dispatched before the log is read. Each test then compares the
 * exact field maps of the hits, in order.
 */
package com.jallador.m2active.client.custom;

import static com.jallador.m2active.example.ClientStart.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.MarketBillingStandIn;
import com.jallador.m2active.example.ClientStart;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import storebackend.StoreBackend;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsManagerTest {

	private StoreBackend backend;

	/** A new process: not initialised, no hit sent yet. */
	@Before
	public void setUp() throws Exception {
		backend = ClientStart.startHost(new MarketBillingStandIn(RuntimeEnvironment.getApplication()));
		// Both fields are static and so outlive a test; started goes back to false and trackingId
		// to null.
		for (String name : new String[] { "trackingId", "started" }) {
			Field field = GoogleAnalyticsManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("started") ? (Object) false : null);
		}
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The hits dispatched so far; the dispatch period is 10 s unless init sets it. */
	private static List<String> hits() {
		// Eleven seconds passes the default dispatch period once, so a test that sets no period
		// still sees all its hits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3")) {
			hits.add(item.msg);
		}
		return hits;
	}

	@Test
	public void hitsGoOutWithTheirFields() {
		// The second argument is given here only; other tests call init with the tracking id
		// alone.
		lua("GoogleAnalyticsManager", "init", "UA-1-1", 2.0);
		lua("GoogleAnalyticsManager", "logEvent", "game", "start", "level1", 3.7);
		lua("GoogleAnalyticsManager", "logPreview", "menu");
		lua("GoogleAnalyticsManager", "logECommerce", "t2", 9.5, "gold", "sku-2", "coins", 1.5);
		// &sc=start appears on the first hit after init only. The event value 3.7 is sent as
		// &ev=3. The screen name set by logPreview (&cd=menu) then rides on every later hit.
		// logECommerce yields a transaction hit and then an item hit: 9.5 goes to &tr and &ip, 1.5
		// goes to &tt, and the currency is EUR.
		assertEquals(List.of("hit {&ea=start, &ec=game, &el=level1, &ev=3, &sc=start, &t=event, &tid=UA-1-1}",
				"hit {&cd=menu, &t=appview, &tid=UA-1-1}",
				"hit {&cd=menu, &cu=EUR, &t=transaction, &ti=t2, &tid=UA-1-1, &tr=9.5, &ts=0.0, &tt=1.5}",
				"hit {&cd=menu, &cu=EUR, &ic=sku-2, &in=gold, &ip=9.5, &iq=1, &iv=coins, &t=item, &ti=t2, &tid=UA-1-1}"),
				hits());
	}

	@Test
	public void campaignRidesOnTheNextHitOnlyAndStartsASession() {
		lua("GoogleAnalyticsManager", "init", "UA-1-1");
		lua("GoogleAnalyticsManager", "logEvent", "a", "b", "c", 1.0);
		lua("GoogleAnalyticsManager", "logCampaign", "http://x/?utm_medium=mail");
		lua("GoogleAnalyticsManager", "logEvent", "a", "b", "c", 2.0);
		lua("GoogleAnalyticsManager", "logCampaign", "http://x/?utm_source=news&utm_campaign=spring");
		lua("GoogleAnalyticsManager", "logEvent", "a", "b", "c", 3.0);
		lua("GoogleAnalyticsManager", "logEvent", "a", "b", "c", 4.0);
		List<String> hits = hits();
		// A campaign URL with only utm_medium adds nothing. One with source and campaign adds &cs
		// and &cn and starts a new session, and only on the next hit; the fourth hit is plain
		// again.
		assertEquals(List.of("hit {&ea=b, &ec=a, &el=c, &ev=1, &sc=start, &t=event, &tid=UA-1-1}",
				"hit {&ea=b, &ec=a, &el=c, &ev=2, &t=event, &tid=UA-1-1}",
				"hit {&cn=spring, &cs=news, &ea=b, &ec=a, &el=c, &ev=3, &sc=start, &t=event, &tid=UA-1-1}",
				"hit {&ea=b, &ec=a, &el=c, &ev=4, &t=event, &tid=UA-1-1}"), hits);
	}

	@Test
	public void purchaseCompletedSendsTransactionAndItemWithDefaults() {
		lua("GoogleAnalyticsManager", "init", "UA-1-1");
		lua("GoogleAnalyticsManager", "logPurchaseCompleted", "t1", "sku-1", "weapons");
		lua("GoogleAnalyticsManager", "logPurchaseCompleted", "t3", "sku-3", "weapons", "shop", 2.0, 0.5, 0.25, 7.0, 2.7);
		// The first call shows the defaults: revenue and price 1.0, quantity 1, zero shipping and
		// tax, item name BID and no &ta. The second call's extra arguments fill &ta, &ts, &tt and
		// &tr, and give &ip=2.0 and &iq=2.
		assertEquals(List.of("hit {&cu=EUR, &sc=start, &t=transaction, &ti=t1, &tid=UA-1-1, &tr=1.0, &ts=0.0, &tt=0.0}",
				"hit {&cu=EUR, &ic=sku-1, &in=BID, &ip=1.0, &iq=1, &iv=weapons, &t=item, &ti=t1, &tid=UA-1-1}",
				"hit {&cu=EUR, &t=transaction, &ta=shop, &ti=t3, &tid=UA-1-1, &tr=7.0, &ts=0.5, &tt=0.25}",
				"hit {&cu=EUR, &ic=sku-3, &in=BID, &ip=2.0, &iq=2, &iv=weapons, &t=item, &ti=t3, &tid=UA-1-1}"), hits());
	}

	@Test
	public void callsBeforeInitOrWithWrongCountsRaise() {
		// Order matters: logEvent must run first, while init has not been called yet. The three
		// wrong-count calls that follow each raise before doing anything.
		Object[][] calls = { { "logEvent", "a", "b", "c", 1.0 }, { "init" }, { "logPreview" }, { "logPurchaseCompleted", "t" } };
		String[] errors = { "Component wasn't initialised by method init(guid)", "Incorrect number of arguments for init",
				"Incorrect number of arguments for logPreview", "Incorrect number of arguments for logPurchase" };
		for (int i = 0; i < calls.length; i++) {
			try {
				// Drops the method name so that only the Lua arguments are passed.
				Object[] args = java.util.Arrays.copyOfRange(calls[i], 1, calls[i].length);
				lua("GoogleAnalyticsManager", (String) calls[i][0], args);
				fail();
			} catch (RuntimeException e) {
				assertEquals(errors[i], e.getMessage());
			}
		}
	}
}
