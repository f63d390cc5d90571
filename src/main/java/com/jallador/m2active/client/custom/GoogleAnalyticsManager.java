/*
 * Connects Lua scripts to a Google Analytics tracker through static functions on one registered
 * GoogleAnalyticsManager instance. init must run first: it stores the tracking id, sets the local
 * dispatch period and creates the tracker, and every other function throws until it has. Each
 * logging function builds a hit with MapBuilder and passes it to send. send keeps static state
 * across calls, so the first hit after the class loads and the first hit after a logCampaign both
 * carry a session start.
 */
package com.jallador.m2active.client.custom;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.components.Component;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;

import java.util.Map;

public class GoogleAnalyticsManager extends Component 
{
	/**
	 * Dispatch period passed to GAServiceManager; it stays 10 unless init receives exactly two
	 * arguments.
	 */
	private static int dispatchPeriod = 10;
	/**
	 * Captured once, when the class loads.
	 */
	private static Context context = M2ActiveClient.context;
	private static String trackingId;
	private static Tracker tracker;
	
	/**
	 * Becomes true on the first send, so only that hit opens a session on its own.
	 */
	private static boolean started = false;
	/**
	 * Campaign parameters from the last logCampaign call, waiting for the next send.
	 */
	private static Map campaignParams = null;
	
	private static void send(MapBuilder builder)
	{	
		if (!started)
		{
			// "&sc" is the Measurement Protocol session control parameter; "start" opens a new
			// session with this hit.
			builder.set("&sc", "start");
			started = true;
		}
		
		if (campaignParams != null)
		{
			// Campaign parameters stored by logCampaign go out with the next hit only
			builder.setAll(campaignParams).set("&sc", "start");
			campaignParams = null;
		}
		
		tracker.send(builder.build());
	}
	
	private static class Init implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Log.d("GoogleAnalyticsManager", "call Init");
			// One argument keeps the default period. Exactly two sets it from the second number,
			// so init(id, 30.7) gives 30. Three or more also keep the default.
			if (passedArgumentsCount == 0)
				throw new RuntimeException("Incorrect number of arguments for init");
			
			trackingId = (String)luaState.get(0);
            
            if (passedArgumentsCount == 2)
			    dispatchPeriod = ((Double)luaState.get(1)).intValue();
 			
 			GAServiceManager.getInstance().setLocalDispatchPeriod(dispatchPeriod);
            tracker = GoogleAnalytics.getInstance(context).getTracker(trackingId);
			// Clears the screen name ("&cd"), so hits sent before any logPreview carry none.
			tracker.set("&cd", null);
			return 0;
		}
	}
	
	private static class LogEvent implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Log.d("GoogleAnalyticsManager", "call LogEvent");
			if (passedArgumentsCount != 4)
				throw new RuntimeException("Incorrect number of arguments for logEvent");
			if (trackingId == null)
				throw new RuntimeException("Component wasn't initialised by method init(guid)");
			
			// The arguments are category, action, label and value; the value is truncated to a
			// long, so 2.9 becomes 2.
			MapBuilder builder = MapBuilder.createEvent((String)luaState.get(0),
					 (String)luaState.get(1), 
    				 (String)luaState.get(2), 
    				 Long.valueOf(((Double)luaState.get(3)).longValue()));
			send(builder);
			return 0;
		}
	}
	
	private static class LogCampaign implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Log.d("GoogleAnalyticsManager", "call LogCampaign");
			if (passedArgumentsCount != 1)
				throw new RuntimeException("Incorrect number of arguments for LogCampaign");
			if (trackingId == null)
				throw new RuntimeException("Component wasn't initialised by method init(guid)");
			String referrer = (String)luaState.get(0);
			if (referrer != null)
			{
				Uri referrerUri = Uri.parse(referrer);
				// Parameters are stored only when the referrer has a utm_source query parameter;
				// the whole query string then becomes the campaign parameters, and a later call
				// replaces any set not yet sent.
				if (referrerUri != null && referrerUri.getQueryParameter("utm_source") != null)
					GoogleAnalyticsManager.campaignParams = 
										new MapBuilder()
											.setCampaignParamsFromUrl(referrerUri.getQuery()).build();
			}
					
			return 0;
		}
	}

	private static class LogPreview implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Log.d("GoogleAnalyticsManager", "call LogPreview");
			if (passedArgumentsCount != 1)
				throw new RuntimeException("Incorrect number of arguments for logPreview");
			if (trackingId == null)
				throw new RuntimeException("Component wasn't initialised by method init(guid)");
					
			String category = (String)luaState.get(0);
			// The screen name stays set on the tracker, so later events and transactions also
			// carry this screen.
			tracker.set("&cd", category);
			send(MapBuilder.createAppView());
			return 0;
		}
	}

	private static class LogPurchaseCompleted implements LuaFunction
	{
		/**
		 * Lua logPurchaseCompleted(transactionId, sku, category [, affiliation, price, shipping,
		 * tax, revenue, quantity]). Missing trailing arguments default to no affiliation, price 1,
		 * shipping 0, tax 0, revenue 1 and quantity 1; fewer than three throws, and arguments
		 * beyond the ninth are ignored. The quantity is truncated, so 2.7 becomes 2.
		 */
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Log.d("GoogleAnalyticsManager", "call LogPurchase");
			if (passedArgumentsCount < 3)
				throw new RuntimeException("Incorrect number of arguments for logPurchase");
			if (trackingId == null)
				throw new RuntimeException("Component wasn't initialised by method init(guid)");

			String transactionId = (String) luaState.get(0);
			String sku = (String) luaState.get(1);
			String category = (String) luaState.get(2);
			String affiliation = null;
			if(passedArgumentsCount > 3)
			{
			    affiliation = (String) luaState.get(3);
			}
			Double price = new Double(1);
			if(passedArgumentsCount > 4)
			{
			    price = (Double) luaState.get(4);
			}
			Double shipping = new Double(0);
			if(passedArgumentsCount > 5)
			{
			    shipping = (Double) luaState.get(5);
			}

			Double tax = new Double(0);
			if(passedArgumentsCount > 6)
			{
			    tax = (Double) luaState.get(6);
			}
			Double revenue = 	new Double(1);
			if(passedArgumentsCount > 7)
			{
			    revenue = (Double) luaState.get(7);
			}
			Double quantity =  new Double(1);
			if(passedArgumentsCount > 8)
			{
			    quantity = (Double) luaState.get(8);
			}
			// The item name is always BID and the currency always EUR. The transaction and the
			// item go out as two hits sharing transactionId, with the item at its own price.
			send(MapBuilder.createTransaction(transactionId, affiliation, revenue, shipping, 
					tax, CURRENCY));
			send(MapBuilder.createItem(transactionId, BID, sku, category, price, 
					quantity.longValue(), CURRENCY));
			return 0;
		}
	}
	
	private static class LogECommerce implements LuaFunction
	{
		/**
		 * Takes exactly six arguments: transactionId, revenue, itemName, sku, category and tax.
		 * The revenue serves as both the transaction revenue and the price of a single item with
		 * zero shipping. Example: revenue 4.99 and tax 0.80 send a transaction of 4.99 with 0
		 * shipping and 0.80 tax, plus one item at 4.99.
		 */
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Log.d("GoogleAnalyticsManager", "call LogECommerce");
			if (passedArgumentsCount != 6)
				throw new RuntimeException("Incorrect number of arguments for LogECommerce");
			if (trackingId == null)
				throw new RuntimeException("Component wasn't initialised by method init(guid)");

			String transactionId = (String) luaState.get(0);
			double revenue = ((Double) luaState.get(1)).doubleValue();
			String itemName = (String) luaState.get(2);
			String sku = (String) luaState.get(3);
			String category = (String) luaState.get(4);
			double tax = ((Double) luaState.get(5)).doubleValue();
			send(MapBuilder.createTransaction(transactionId, null, revenue, 0.0, 
					tax, CURRENCY));
			send(MapBuilder.createItem(transactionId, itemName, sku, category, revenue, 
					1L, CURRENCY));
			return 0;
		}
	}
	
	/**
	 * Fixed item name and currency used by logPurchaseCompleted; the currency also applies to
	 * logECommerce.
	 */
	private static final String BID = "BID";
	private static final String CURRENCY = "EUR";

	private static GoogleAnalyticsManager instance;
	/**
	 * Registers the Lua functions, then creates and registers the single instance that Lua scripts
	 * reach.
	 */
	static
	{
	    registerClass("GoogleAnalyticsManager", GoogleAnalyticsManager.class);
	    
	    registerFunction("init", new Init());
	    registerFunction("logEvent", new LogEvent());
	    registerFunction("logCampaign", new LogCampaign());
	    registerFunction("logPreview", new LogPreview());
	    registerFunction("logPurchaseCompleted", new LogPurchaseCompleted());
	    registerFunction("logECommerce", new LogECommerce());
	    
	    instance = new GoogleAnalyticsManager();

	    registerInstance(instance);
	}

	@Override
	protected String getTypeName() {
		return "GoogleAnalyticsManager";
	}
}
