/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: a load logs the request and tells the
 * listener; show opens it as the cover of AdCover.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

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
			AdCover.open(context, adListener);
		}
	}
}
