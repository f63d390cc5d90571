package com.jallador.m2active.client.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.jallador.m2active.client.store.Store;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The client's activity and start: it registers the Lua module Store and the Lua classes of
 * client.custom in the Lua globals, and its screen shows their views.
 */
public class M2ActiveClient extends Activity {

	public static Context context;
	public static Context appContext;
	public static int dpi;

	private static M2ActiveClient instance;
	private static final CookieStore cookieStore = new BasicCookieStore();

	public static M2ActiveClient getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		appContext = getApplicationContext();
		dpi = getResources().getDisplayMetrics().densityDpi;
		Store.init();
		// Loading a custom class runs its static block, which registers it.
		for (String name : new String[] { "AMBannerView", "AMInterstitial", "GoogleAnalyticsManager" }) {
			try {
				Class.forName("com.jallador.m2active.client.custom." + name);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getWebViewUserAgent() {
		return WebSettings.getDefaultUserAgent(this);
	}
}
