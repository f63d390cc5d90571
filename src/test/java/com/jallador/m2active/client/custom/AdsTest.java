/*
 * Drives the Lua ad classes AMBannerView and AMInterstitial under Robolectric and checks what
 * reaches a recording Lua delegate. setUp starts the host and builds that delegate, and each test
 * stops the backend afterwards. Each delegate call is appended to calls as a "name[args]" line.
 * Touch helpers send MotionEvents and then idle the main looper, so posted callbacks run before
 * calls is checked. Ad requests are read back from the "Ads" tag in ShadowLog.
 */
package com.jallador.m2active.client.custom;

import static com.jallador.m2active.example.ClientStart.delegate;
import static com.jallador.m2active.example.ClientStart.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.example.ClientStart;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;
import storebackend.StoreBackend;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Started anew for each test and stopped in tearDown, so no host state carries over between
	 * tests.
	 */
	private StoreBackend backend;
	/**
	 * Collects one "name[args]\n" line per delegate callback, in call order; tests clear it with
	 * setLength(0) before each phase they check.
	 */
	private final StringBuilder calls = new StringBuilder();
	/**
	 * The Lua delegate table passed to both ad classes; it handles every banner and interstitial
	 * callback name listed in setUp.
	 */
	private LuaTable ads;

	@Before
	public void setUp() throws Exception {
		backend = ClientStart.startHost(new MarketBillingStandIn(RuntimeEnvironment.getApplication()));
		ads = delegate(calls, "amBannerReceived", "amBannerFailed", "amBannerSwipeRightLeft", "amBannerSwipeLeftRight",
				"amBannerWillPresentScreen", "amBannerWillLeaveApplication", "amBannerDidDismissScreen",
				"amInterstitialReceived", "amInterstitialFailed", "amInterstitialWillPresentScreen",
				"amInterstitialWillLeaveApplication", "amInterstitialDidDismissScreen");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Takes alternating keys and values, so {1, "female"} sets key 1 to "female". An odd count of
	 * arguments overruns the array.
	 */
	private static LuaTable table(Object... values) {
		LuaTable table = new LuaTable();
		for (int i = 0; i < values.length; i += 2) {
			table.set(values[i], values[i + 1]);
		}
		return table;
	}

	/**
	 * Returns the newest message under the "Ads" tag; it throws if nothing has been logged there
	 * yet.
	 */
	private static String lastAdRequest() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * The gesture runs from down, through a move at the midpoint, to up over 60 ms at a fixed y of
	 * 10, so only the horizontal distance differs between calls.
	 */
	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerShowsItsAdReportsItsSizeAndSwipes() {
		// Size 0.0 selects the banner's default size; the delegate table is the fourth argument.
		Object banner = lua("AMBannerView", "new", "banner-unit", 0.0, ads)[0];
		lua("AMBannerView", "loadBanner", banner, table(1, "female"));
		// The reported sizes are the pixel size times 0.15875: 320 gives 50.8 and 50 gives 7.9375.
		// The custom-size test below shows the same ratio.
		assertEquals("amBannerReceived[" + banner + ", 50.8, 7.9375]\n", calls.toString());
		// The class's __index answers property lookups on a banner instance, here its width and
		// height in pixels.
		Object index = ((LuaTable) LuaState.globals.get("AMBannerView")).get("__index");
		assertEquals(320.0, LuaState.call(index, banner, "width")[0]);
		assertEquals(50.0, LuaState.call(index, banner, "height")[0]);

		calls.setLength(0);
		shadowOf(Looper.getMainLooper()).idle();
		// View id 2 is the view that receives the banner's touches; the same view is tapped to
		// open the banner below.
		View touchView = M2ActiveClient.getInstance().findViewById(2);
		// 300 to 150 is a 150 px move to the left, which reports RightLeft; 100 to 300 is a 200 px
		// move to the right, which reports LeftRight.
		fling(touchView, 300, 150);
		fling(touchView, 100, 300);
		// Not past 120 px: no swipe.
		fling(touchView, 100, 200);
		assertEquals("amBannerSwipeRightLeft[" + banner + "]\namBannerSwipeLeftRight[" + banner + "]\n", calls.toString());
	}

	/** A user's tap at the middle of view, through the activity's window. */
	private static void tap(View view) {
		// Window coordinates are used because the events go to the activity, so hit-testing picks
		// whichever view is on top at that point.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		M2ActiveClient.getInstance().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		M2ActiveClient.getInstance().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openedAdsCoverTheScreenUntilClosedAndTapsLeaveTheApplication() {
		ViewGroup content = M2ActiveClient.getInstance().findViewById(android.R.id.content);
		Object banner = lua("AMBannerView", "new", "banner-unit", 0.0, ads)[0];
		lua("AMBannerView", "loadBanner", banner, new LuaTable());
		Object ad = lua("AMInterstitial", "new", "interstitial-unit", ads)[0];
		lua("AMInterstitial", "loadInterstitial", ad, new LuaTable());
		shadowOf(Looper.getMainLooper()).idle();
		// The child count after both ads have loaded is the baseline; an opened ad adds one child
		// at index shown.
		int shown = content.getChildCount();
		calls.setLength(0);

		// Tapping the banner opens a covering view above the content and reports
		// WillPresentScreen.
		tap(M2ActiveClient.getInstance().findViewById(2));
		assertEquals(shown + 1, content.getChildCount());
		View cover = content.getChildAt(shown);
		// A tap on the cover itself reports WillLeaveApplication, and a tap on its first child
		// closes it with DidDismissScreen.
		tap(cover);
		tap(((ViewGroup) cover).getChildAt(0));
		assertEquals("amBannerWillPresentScreen[" + banner + "]\namBannerWillLeaveApplication[" + banner
				+ "]\namBannerDidDismissScreen[" + banner + "]\n", calls.toString());
		assertEquals(shown, content.getChildCount());

		calls.setLength(0);
		lua("AMInterstitial", "show", ad);
		shadowOf(Looper.getMainLooper()).idle();
		cover = content.getChildAt(shown);
		tap(cover);
		// The interstitial's cover has a Close button as its first child.
		Button close = (Button) ((ViewGroup) cover).getChildAt(0);
		assertEquals("Close", close.getText().toString());
		tap(close);
		assertEquals("amInterstitialWillPresentScreen[" + ad + "]\namInterstitialWillLeaveApplication[" + ad
				+ "]\namInterstitialDidDismissScreen[" + ad + "]\n", calls.toString());
		assertEquals(shown, content.getChildCount());
	}

	@Test
	public void customSizesMakeTheAdAndNoSizeShowsTheError() {
		// 7.0 is BANNERSIZE_DFP_CUSTOM, and the fifth argument lists sizes as {width, height}. 300
		// by 100 then reports 47.625 by 15.875 at the 0.15875 ratio.
		Object banner = lua("AMBannerView", "new", "banner-unit", 7.0, ads, table(1, table(1, 300.0, 2, 100.0)))[0];
		lua("AMBannerView", "loadBanner", banner, new LuaTable());
		assertEquals("amBannerReceived[" + banner + ", 47.625, 15.875]\n", calls.toString());

		// Without a size table, custom size adds a red error TextView as the last child of the
		// content view instead of an ad.
		lua("AMBannerView", "new", "banner-unit", 7.0, ads);
		ViewGroup content = M2ActiveClient.getInstance().findViewById(android.R.id.content);
		TextView error = (TextView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("Incorrectly configured banner size", error.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) error.getBackground()).getColor());
	}

	@Test
	public void interstitialLoadsAndShows() {
		Object ad = lua("AMInterstitial", "new", "interstitial-unit", ads)[0];
		lua("AMInterstitial", "loadInterstitial", ad, new LuaTable());
		lua("AMInterstitial", "show", ad);
		// Load and show report synchronously here, so no looper idle is needed before checking
		// calls.
		assertEquals("amInterstitialReceived[" + ad + "]\namInterstitialWillPresentScreen[" + ad + "]\n", calls.toString());
	}

	@Test
	public void failedLoadsReportTheCode() {
		// An empty unit id makes both loads fail, each reporting code 1.0 to its Failed callback.
		Object banner = lua("AMBannerView", "new", "", 0.0, ads)[0];
		lua("AMBannerView", "loadBanner", banner, new LuaTable());
		Object ad = lua("AMInterstitial", "new", "", ads)[0];
		lua("AMInterstitial", "loadInterstitial", ad, new LuaTable());
		assertEquals("amBannerFailed[" + banner + ", 1.0]\namInterstitialFailed[" + ad + ", 1.0]\n", calls.toString());
	}

	@Test
	public void configGoesIntoTheRequest() {
		// Config keys: 0 test devices, 1 gender word, 2 location {lat, lon}, 4 birthday in seconds
		// and 5 extras. 1.5e9 s shows as Date(1500000000000L), and only the string extra color
		// survives into the Bundle.
		LuaTable config = table(0, table(1, "device-a"), 1, "MALE", 2, table(1, 52.5, 2, 13.25), 4, 1.5e9,
				5, table("color", "blue", "size", 3.0));
		Object banner = lua("AMBannerView", "new", "banner-unit", 0.0, ads)[0];
		lua("AMBannerView", "loadBanner", banner, config);
		Object ad = lua("AMInterstitial", "new", "interstitial-unit", ads)[0];
		lua("AMInterstitial", "loadInterstitial", ad, config);
		// The first "Ads" entry is the banner's request and the last is the interstitial's, so
		// both carry the same config.
		String[] requests = { ShadowLog.getLogsForTag("Ads").get(0).msg, lastAdRequest() };
		for (String request : requests) {
			// The request's test-device list holds the configured id followed by one fixed id
			// added by the client; "MALE" maps to gender 1.
			assertTrue(request, request.contains("testDevices=[device-a, B3EEABB8EE11C2BE770B684D95219ECB] gender=1 birthday="
					+ new java.util.Date(1500000000000L)));
			assertTrue(request, request.contains("52.5") && request.contains("13.25"));
			assertTrue(request, request.contains("extras=Bundle[{color=blue}]"));
		}

		// Unknown gender words, and a location without exactly two entries, are not sent.
		lua("AMInterstitial", "loadInterstitial", ad, table(1, "other", 2, table(1, 1.0, 2, 2.0, 3, 3.0)));
		assertTrue(lastAdRequest(), lastAdRequest().contains("gender=null birthday=null location=null extras=null"));
		lua("AMInterstitial", "loadInterstitial", ad, table(1, "Unknown"));
		// "Unknown" maps to gender 0, unlike the unrecognised "other" above.
		assertTrue(lastAdRequest(), lastAdRequest().contains("gender=0"));
	}

	@Test
	public void wrongArgumentCountsOnlyLog() {
		// Without a delegate, new returns no value instead of raising.
		assertEquals(0, lua("AMBannerView", "new", "banner-unit", 0.0).length);
		assertEquals(0, lua("AMInterstitial", "new", "interstitial-unit").length);
		Object ad = lua("AMInterstitial", "new", "interstitial-unit", ads)[0];
		// A missing config, and an interstitial passed to loadBanner, trigger no callback at all.
		lua("AMInterstitial", "loadInterstitial", ad);
		lua("AMBannerView", "loadBanner", ad);
		assertEquals("", calls.toString());
	}
}
