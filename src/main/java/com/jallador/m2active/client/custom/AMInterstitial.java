/*
 * Exposes a Google Mobile Ads interstitial to Lua as AMInterstitial. new creates the
 * InterstitialAd with its ad unit id and listener. loadInterstitial turns a Lua config table into
 * an AdRequest and loads it, and show displays the ad. The listener methods forward each ad event
 * to the Lua delegate table.
 */
package com.jallador.m2active.client.custom;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.components.Component;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;

import java.util.Date;

public class AMInterstitial extends Component implements AMAdListenerInterface {
	protected InterstitialAd interstitialAd;
	/**
	 * Lua table that receives every event this interstitial fires.
	 */
	protected LuaTable delegate;
	
	private AMInterstitial(String adId, LuaTable inDelegate){
		super();
		delegate = inDelegate;
		interstitialAd = new InterstitialAd(M2ActiveClient.getInstance());
		interstitialAd.setAdUnitId(adId);
		
		// The listener is attached in the constructor, before any loadAd call can start a request.
		interstitialAd.setAdListener(new AMAdListener(this));
	}
	
	@Override
	public void onDismissScreen() {
		fireEvent(delegate, "amInterstitialDidDismissScreen", this);
	}
	@Override
	public void onLeaveApplication() {
		fireEvent(delegate, "amInterstitialWillLeaveApplication", this);
	}

	@Override
	public void onAdFailed(int num) {
		// The error code reaches Lua as a double.
		callEvent(delegate, "amInterstitialFailed", this, (double)num);
	}

	@Override
	public void onPresentScreen() {
		fireEvent(delegate, "amInterstitialWillPresentScreen", this);
	}

	@Override
	public void onAdReceived() {
		fireEvent(delegate, "amInterstitialReceived", this);
	}
	
	/**
	 * Builds and loads one request: test device ids are the string values of testDevices, the
	 * emulator is always added as a test device, a gender of -1 means none, a null birthday or
	 * location is skipped, and only string-to-string pairs from extras go into the network extras
	 * bundle.
	 */
	public void loadAd(LuaTable testDevices, int gender, Date birthday, Location location, LuaTable extras) {
		AdRequest.Builder builder = new AdRequest.Builder();
		if (testDevices != null)
		{	
			for (Object key : testDevices.keys())
				builder.addTestDevice((String)testDevices.get(key));
		}
		
		builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		
		if (-1 != gender)
			builder.setGender(gender);
		
		if (birthday != null)
			builder.setBirthday(birthday);
		
		if (location != null)
			builder.setLocation(location);
		
		if (extras != null)
		{
			Bundle bundle = new Bundle();
			for (Object key : extras.keys())
			{	
				Object value = extras.get(key);
				if ((key instanceof String) & (value instanceof String))
					bundle.putString((String)key, (String)value);
			}
			builder.addNetworkExtras(new AdMobExtras(bundle));
		}
		
		interstitialAd.loadAd(builder.build());
	}
	
	public void show() {
		// The constructor sets interstitialAd, so this check only matters if the field is later
		// cleared.
		if (interstitialAd != null)
			interstitialAd.show();
	}
	
	@Override
	protected String getTypeName() {
		return "AMInterstitial";
	}
	
	/**
	 * Lua new(adUnitId, delegate); any other argument count logs an error and returns no values,
	 * otherwise the new interstitial is pushed as the single result.
	 */
	private static class New implements LuaFunction
	{	
		@Override
		public int call(LuaState luaState, int passedArgumentsCount)
		{	
			if (2 != passedArgumentsCount)
			{
				Log.e("AMInterstitial", "Incorrect number of arguments: expected adUnitId and delegate");
				return 0;
			}
			String advertisementId = (String)luaState.get(0);
			LuaTable delegate = (LuaTable)luaState.get(1);
			AMInterstitial interstitial = new AMInterstitial(advertisementId, delegate);

			luaState.push(interstitial);
			return 1;
		}
	}
	
	/**
	 * Lua show(interstitial); the argument count is not checked, and a nil first argument only
	 * logs an error.
	 */
	private static class Show implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			if (luaState.get(0) == null)
				Log.e("AMInterstitial", "Critical error while calling show: AMInterstitial is not initialized");
			else
				((AMInterstitial)luaState.get(0)).show();
			return 0;
		}
	}
	
	/**
	 * Lua loadInterstitial(interstitial, config), using the same config layout as loadBanner: 0
	 * test devices, 1 gender, 2 {latitude, longitude}, 4 birthday in seconds, 5 string extras. A
	 * nil interstitial or a nil config logs an error and loads nothing.
	 */
	protected static class LoadAdvertisement implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount)
		{	
			if (2 != passedArgumentsCount)
			{
				Log.e("AMInterstitial", "Incorrect number of argumetns for loadInterstitial: expected config table");
				return 0;
			}
			
			if (luaState.get(0) == null)
				Log.e("AMInterstitial", "Critical error while calling loadInterstitial: AMInterstitial is not initialized");
			else if (luaState.get(1) == null)
				Log.e("AMInterstitial", "Critical error while calling loadInterstitial: config table is nil");
			else
			{
				AMInterstitial interstitial = (AMInterstitial)luaState.get(0);
				LuaTable config = (LuaTable)luaState.get(1);
	
				LuaTable testDevices = (LuaTable)config.get(0);
				String genderStr = (String)config.get(1);
				Double birthdayVal = (Double)config.get(4);
				LuaTable locationVal = (LuaTable)config.get(2);
				LuaTable extrasVal = (LuaTable)config.get(5);
	
				// Matching ignores case, and any other string leaves -1, which loadAd treats as no
				// gender.
				int gender = -1;
				if (genderStr != null)
				{
					if (genderStr.equalsIgnoreCase("male"))
						gender = 1; //AdRequest.GENDER_MALE
					else if (genderStr.equalsIgnoreCase("female"))
						gender = 2; //AdRequest.GENDER_FEMALE
					else if (genderStr.equalsIgnoreCase("unknown"))
						gender = 0; //AdRequest.GENDER_UNKNOWN
				}
	
				Date birthday = null;
				if (birthdayVal != null)
				{
					birthday = new Date();
					// Seconds are truncated, then scaled, so 90.7 becomes 90000 ms.
					birthday.setTime(birthdayVal.longValue() * 1000L);
				}
	
				Location location = null;
	
				// A location is built only when the table has exactly two entries, read at keys 1
				// and 2.
				if (locationVal != null && locationVal.length() == 2)
				{
					location = new Location("");
					location.setLatitude((Double)locationVal.get(1.0));
					location.setLongitude((Double)locationVal.get(2.0));
				}
	
				interstitial.loadAd(testDevices, gender, birthday, location, extrasVal);
			}
			
			return 0;
		}
	}
	
	static
	{
        // Registers the class under its Lua name together with the new, loadInterstitial and show
        // functions.
        registerClass("AMInterstitial", AMInterstitial.class);
        
        registerFunction("new", new New());
        registerFunction("loadInterstitial", new LoadAdvertisement());
        registerFunction("show", new Show());
        
        finishRegistration();
    }
}
