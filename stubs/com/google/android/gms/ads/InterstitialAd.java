/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: a load logs the request and tells the
 * listener; show covers the activity's screen with a plain solid placeholder.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public final class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener adListener = new AdListener() {
	};
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "loadAd interstitial " + adUnitId + " " + request);
		loaded = adUnitId != null && adUnitId.length() > 0;
		if (loaded) {
			adListener.onAdLoaded();
		} else {
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		}
	}

	public void show() {
		if (loaded) {
			View placeholder = new View(context);
			placeholder.setBackgroundColor(Color.rgb(21, 101, 192));
			((Activity) context).addContentView(placeholder, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			adListener.onAdOpened();
		}
	}
}
