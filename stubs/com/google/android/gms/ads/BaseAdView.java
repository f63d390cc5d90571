/*
 * Stand-in for the Google Mobile Ads SDK's banner views: a load logs the request, shows a plain
 * solid placeholder of the ad's size and tells the listener; without an ad unit id it fails. A tap
 * on the placeholder (a touch that moves no further than a tap may) opens the ad as AdCover's cover.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {

	private String adUnitId;
	private AdListener adListener = new AdListener() {
	};

	protected BaseAdView(Context context) {
		super(context);
	}

	protected abstract AdSize getLoadSize();

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "loadAd " + adUnitId + " " + getLoadSize() + " " + request);
		if (adUnitId == null || adUnitId.length() == 0) {
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		View placeholder = new View(getContext());
		placeholder.setBackgroundColor(Color.rgb(46, 125, 50));
		GestureDetector taps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AdCover.open(getContext(), adListener);
				return true;
			}
		});
		placeholder.setOnTouchListener((v, event) -> taps.onTouchEvent(event));
		removeAllViews();
		addView(placeholder, new LayoutParams(getLoadSize().getWidthInPixels(getContext()),
				getLoadSize().getHeightInPixels(getContext())));
		adListener.onAdLoaded();
	}
}
