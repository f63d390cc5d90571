/*
 * Exposes a Google Mobile Ads banner to Lua scripts as the AMBannerView class. The Lua function
 * new builds either an AdView for one of the fixed size constants or a PublisherAdView for custom
 * sizes. It passes that view through the static pendingContainer slot to the constructor and to
 * createView, which wraps it in a RelativeLayout together with a hidden touch view.
 * createBannerView clears the slot before it returns. loadBanner turns a Lua config table into an
 * ad request, and the listener methods forward each ad event to the Lua delegate table, including
 * the banner size in millimeters and any horizontal swipes caught by the touch view.
 */
package com.jallador.m2active.client.custom;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.views.ViewComponent;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;

import java.util.Date;

public class AMBannerView extends ViewComponent implements AMAdListenerInterface
{
	/**
	 * Lua table that receives every event this banner fires; it is set once, in the constructor.
	 */
	private LuaTable delegate = null;
	/**
	 * The view that holds the ad, taken from pendingContainer at construction time; when no banner
	 * size was configured it stays null and loadAd does nothing.
	 */
	private ViewGroup adContainer = null;
	
	/**
	 * Hand-off slot shared by createBannerView, the constructor and createView; it is non-null
	 * only while createBannerView runs, and that method is synchronized on the class so two
	 * banners never share it.
	 */
	private static ViewGroup pendingContainer;
	/**
	 * Fixed ids, assigned in the static block; viewId and touchViewId find the ad view and the
	 * touch view again inside the container.
	 */
	private static int viewId;
	private static int touchViewId;
	
	/**
	 * Treats a fling as a horizontal swipe once it has covered more than 120 px along x at more
	 * than 200 px/s; vertical motion alone never counts.
	 */
	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener
	{
		MotionEvent lastDownEvent = null;  
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Kept as the start point for onFling when the detector passes a null first event;
			// returning true lets the detector keep tracking the gesture.
			lastDownEvent = e;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (e1 == null)
				e1 = lastDownEvent;
			if (e1 == null || e2 == null)
				return false;
			
			boolean result = false;
			// Example: a touch going down at x=300 and released at x=150 with velocityX -800 gives
			// 150 > 120 and 800 > 200, so a right-to-left swipe is reported; a travel of only 100
			// px reports nothing.
			if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
			{
				onSwipeRightLeft();
				result = true;
			}
			else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
			{
				onSwipeLeftRight();
				result = true;
			}
			return result;
		}
	}

	private class SwipeListener implements View.OnTouchListener {

		private GestureDetector gestureDetector = new GestureDetector(M2ActiveClient.context, new SwipeDetector());

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The ad view gets each event first so that taps still reach the ad, then the same
			// event feeds the swipe detector.
			adContainer.findViewById(viewId).dispatchTouchEvent(event);
			return gestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * Adopts whatever pendingContainer holds at this point and attaches the ad listener to the
	 * view found by viewId; findViewById also matches the view itself, so this works whether the
	 * slot holds the bare ad view or the RelativeLayout wrapper.
	 */
	private AMBannerView(LuaTable inDelegate) {
		delegate = inDelegate;
		
		if (pendingContainer != null)
		{
			adContainer = pendingContainer;
			View v = adContainer.findViewById(viewId);
			if (v instanceof AdView)
			{	
				AdView adView = (AdView)v;
				adView.setAdListener(new AMAdListener(this));
			}
			else if (v instanceof PublisherAdView)
			{
				PublisherAdView adView = (PublisherAdView)v;
				adView.setAdListener(new AMAdListener(this));
			}
		}
	}
	
	private static synchronized AMBannerView createBannerView(String adId, double size, LuaTable delegate,  AdSize[] sizes)
	{
		Log.d("AMBannerView", "newAMBannerView");
		Log.d("AMBannerView", "size: " + size);
    
		AdSize defaultBannerSize = null;
    
		// Only 0, 1, 3, 4 and 5 map to a standard size; any other value, such as
		// BANNERSIZE_DFP_CUSTOM (7), falls through to the custom sizes. Example: size 7 with sizes
		// {320x50} yields a PublisherAdView with that one size, while size 7 with no sizes leaves
		// the slot null.
		if (0.0 == size) //BANNERSIZE_STANDARD
			defaultBannerSize = AdSize.BANNER;
		else if (1.0 == size) //BANNERSIZE_IAB_FULL
			defaultBannerSize = AdSize.FULL_BANNER;
		else if (3.0 == size) //BANNERSIZE_IAB_LEADERBOARD
			defaultBannerSize = AdSize.LEADERBOARD;
		else if (4.0 == size) //BANNERSIZE_IAB_MEDIUM
			defaultBannerSize = AdSize.MEDIUM_RECTANGLE;
		else if (5.0 == size) //BANNERSIZE_SMARTBANNER
			defaultBannerSize = AdSize.SMART_BANNER;
    
		if (defaultBannerSize != null)
		{
			AdView adView = new AdView(M2ActiveClient.getInstance());
			adView.setAdSize(defaultBannerSize);
			adView.setAdUnitId(adId);
			pendingContainer = adView;
			// The ad view itself carries viewId so that the constructor, loadAd and onAdReceived
			// can find it again.
			pendingContainer.setId(viewId);
		}
		else if (sizes != null && sizes.length > 0)
		{	
			PublisherAdView adView = new PublisherAdView(M2ActiveClient.getInstance());
			adView.setAdSizes(sizes);
			adView.setAdUnitId(adId);
			pendingContainer = adView;
			pendingContainer.setId(viewId);
		}
		else
		{
			Log.e("AMBannerView", "No banner size!");
		}
		Log.d("AMBannerView", "newAMBannerView2");

		AMBannerView result = new AMBannerView(delegate);

		// Clearing the slot ensures the next banner never picks up this banner's ad view.
		pendingContainer = null;
		return result;
	}
	
	@Override
	protected String getTypeName() {
		return "AMBannerView";
	}
	
	/**
	 * Builds a request for whichever ad view type sits in the container, with the same rules in
	 * both branches: test device ids are read as the string values of testDevices, the emulator is
	 * always added, a gender of -1 means none, and only string-to-string pairs from extras reach
	 * the network extras bundle.
	 */
	public void loadAd(LuaTable testDevices, int gender, Date birthday, Location location, LuaTable extras)
	{	
		if (adContainer != null)
		{	
			View v = adContainer.findViewById(viewId);
			if (v instanceof AdView)
			{	
				AdView adView = (AdView)v; 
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
				adView.loadAd(builder.build());
			}
			else if (v instanceof PublisherAdView)
			{
				PublisherAdView adView = (PublisherAdView)v;
				PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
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
				adView.loadAd(builder.build());
			}
		}
	}
	
	/**
	 * Converts device pixels to millimeters using M2ActiveClient.dpi; for example, 320 px at 160
	 * dpi gives 320 * 25.4 / 160 = 50.8 mm.
	 */
	private Double toMillimeters(int pixels)
	{
		return pixels * 25.4 / M2ActiveClient.dpi;
	}
	
	@Override
	protected View createView(Context context)
	{
		View result;
		// With no ad view in the slot, a red error label is shown in place of the banner.
		if (pendingContainer == null)
		{
			Log.d("AMBannerView", "TextView with error");
			TextView errorView = new TextView(context);
			result = errorView;
			errorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			errorView.setTextSize(12.0f);
			errorView.setGravity(Gravity.CENTER);
			errorView.setBackgroundColor(Color.RED);
			errorView.setTextColor(Color.WHITE);
			errorView.setText("Incorrectly configured banner size");
		}
		else
		{
			// The ad is wrapped together with a touch view that picks up swipe gestures
			ViewGroup container = new RelativeLayout(context);
			View touchView = new View(context);
			// The touch view starts zero-sized and gone, so it cannot take touches before an ad
			// arrives; onAdReceived sizes it and shows it.
			touchView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			touchView.setOnTouchListener(new SwipeListener());
			touchView.setVisibility(View.GONE);
			touchView.setId(touchViewId);
			container.addView(pendingContainer);
			container.addView(touchView);
			// The wrapper replaces the bare ad view in the slot, so whatever reads the slot next
			// sees the wrapper.
			pendingContainer = container;
			result = pendingContainer;
		}
		return result;
	}

	/**
	 * Centers both children and measures the container with unconstrained specs (measure(0, 0)).
	 * It then gives the touch view that same width and height, shows it, and reports the size in
	 * millimeters. The RelativeLayout.LayoutParams casts hold because RelativeLayout converts the
	 * params of each child added to it.
	 */
	@Override
	public void onAdReceived()
	{
		adContainer.requestLayout();
		View touchView = adContainer.findViewById(touchViewId);
		((RelativeLayout.LayoutParams)adContainer.findViewById(viewId).getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams touchParams = (RelativeLayout.LayoutParams) touchView.getLayoutParams();
		touchParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		touchParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		touchParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

		adContainer.measure(0,0);
		int w = adContainer.getMeasuredWidth();
		touchView.getLayoutParams().width = w;
		int h = adContainer.getMeasuredHeight();
		touchView.getLayoutParams().height = h;

		touchView.setVisibility(View.VISIBLE);

		callEvent(delegate, "amBannerReceived", this, toMillimeters(w), toMillimeters(h));
	}
	
	public void onSwipeLeftRight()
	{
		fireEvent(delegate, "amBannerSwipeLeftRight", this);
	}
	
	public void onSwipeRightLeft()
	{
		fireEvent(delegate, "amBannerSwipeRightLeft", this);
	}
	
	@Override
	public void onDismissScreen() {
		fireEvent(delegate, "amBannerDidDismissScreen", this);
	}
	@Override
	public void onLeaveApplication() {
		fireEvent(delegate, "amBannerWillLeaveApplication", this);
	}

	@Override
	public void onAdFailed(int num) {
		// The error code reaches Lua as a double.
		callEvent(delegate, "amBannerFailed", this, (double)num);
	}

	@Override
	public void onPresentScreen() {
		fireEvent(delegate, "amBannerWillPresentScreen", this);
	}
	
	/**
	 * Lua loadBanner(banner, config). In config, entry 0 is a table of test device ids, 1 is a
	 * gender string, 2 is a {latitude, longitude} table, 4 is a birthday in seconds since the
	 * epoch and 5 is a table of string extras; entry 3 is not read. Any argument count other than
	 * two logs an error and returns no values.
	 */
	protected static class LoadAdvertisement implements LuaFunction
	{
		@Override
		public int call(LuaState luaState, int passedArgumentsCount)
		{	
			if (2 != passedArgumentsCount)
			{
				Log.e("AMBannerView", "Incorrect number of argumetns for loadBanner, expected config table");
				return 0;
			}
			
			AMBannerView banner = (AMBannerView)luaState.get(0);
			LuaTable config = (LuaTable)luaState.get(1);
			
			LuaTable testDevices = (LuaTable)config.get(0);
			String genderStr = (String)config.get(1);
			Double birthdayVal = (Double)config.get(4);
			LuaTable locationVal = (LuaTable)config.get(2);
			LuaTable extrasVal = (LuaTable)config.get(5);
			
			int gender = -1;
			// Matching ignores case. Any other string leaves -1, which loadAd treats as no
			// gender.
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
				// Seconds are truncated before being scaled to milliseconds, so 90.7 becomes 90
				// and then 90000 ms.
				birthday.setTime(birthdayVal.longValue() * 1000L);
			}
			
			Location location = null;

			// A location is built only when the table has exactly two entries, read at keys 1 and
			// 2.
			if (locationVal != null && locationVal.length() == 2)
			{
				location = new Location("");
				location.setLatitude((Double)locationVal.get(1.0));
				location.setLongitude((Double)locationVal.get(2.0));
			}
			
			banner.loadAd(testDevices, gender, birthday, location, extrasVal);
				
			return 0;
		}
	}
	
	/**
	 * The width and height are the container's size in pixels, measured without constraints; any
	 * other property name goes to the base class.
	 */
	@Override
	protected Integer getIntProperty(String name)
	{
		Integer result;
		View instance = adContainer;
		if ("width" == name)
		{
			instance.measure(0, 0);
			result = instance.getMeasuredWidth();
		}
		else if ("height" == name)
		{	
			instance.measure(0, 0);
			result = instance.getMeasuredHeight();
		}
		else
		{
			result = super.getIntProperty(name);
		}
		return result;
	}
	
	/**
	 * Lua new(adUnitId, sizeConstant, delegate [, sizes]), where sizes is a table of {width,
	 * height} pairs used only when the constant has no standard size. Any count other than three
	 * or four logs an error and returns nothing; otherwise the new banner is pushed and one value
	 * is returned.
	 */
	private static class New implements LuaFunction
	{	
		@Override
		public int call(LuaState luaState, int passedArgumentsCount)
		{	
			if (3 != passedArgumentsCount && 4 != passedArgumentsCount)
			{
				Log.e("AMBannerView", "Incorrect number of parameters for AMBannerView.new");
				return 0;
			}
			String advertisementId = (String)luaState.get(0);
			Double sizeToSetup = (Double)luaState.get(1);
			LuaTable delegate = (LuaTable)luaState.get(2);
			AdSize[] sizes = null;
			if (4 == passedArgumentsCount && luaState.get(3) instanceof LuaTable)
			{
				LuaTable sizeTable = (LuaTable)luaState.get(3);
				Object [] keys = sizeTable.keys();
				if (keys.length > 0)
				{
					sizes = new AdSize[keys.length];
					int i = 0;
					// Entries follow the order of keys(), and each number is truncated to an int,
					// so {320.9, 50} becomes 320x50.
					for (Object key : keys)
					{
						LuaTable luaSize = (LuaTable)sizeTable.get(key);
						int width = ((Double)luaSize.get(1.0)).intValue();
						int height = ((Double)luaSize.get(2.0)).intValue();
						sizes[i] = new AdSize(width, height);
						++i;
					}
				}	
			}
			AMBannerView newBanner = createBannerView(advertisementId, sizeToSetup, delegate, sizes);
			
			luaState.push(newBanner);
			return 1;
		}
	}	
	
	/**
	 * Registers the Lua-visible class, its size constants and its functions, then sets the two
	 * view ids and starts with an empty hand-off slot.
	 */
	static
	{
        registerClass("AMBannerView", AMBannerView.class);
        registerSuperclass("View");
        
        registerConstant("BANNERSIZE_STANDARD", 0.0);
        registerConstant("BANNERSIZE_IAB_FULL", 1.0);
        registerConstant("BANNERSIZE_IAB_LEADERBOARD", 3.0);
        registerConstant("BANNERSIZE_IAB_MEDIUM", 4.0);
        registerConstant("BANNERSIZE_SMARTBANNER", 5.0);
        registerConstant("BANNERSIZE_DFP_CUSTOM", 7.0);
        
        registerFunction("new", new New());

        registerFunction("loadBanner", new LoadAdvertisement());
        
        finishRegistration();    
        
        pendingContainer = null;
		viewId = 1;
		touchViewId = 2;
	}
}
