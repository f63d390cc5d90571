package com.jallador.m2active.client.custom;

import com.google.android.gms.ads.AdListener;

/**
 * Listener of the ads SDK that forwards each event to the ad it was made for.
 */
public class AMAdListener extends AdListener {

	private final AMAdListenerInterface target;

	public AMAdListener(AMAdListenerInterface target) {
		this.target = target;
	}

	@Override
	public void onAdLoaded() {
		target.onAdReceived();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		target.onAdFailed(errorCode);
	}

	@Override
	public void onAdOpened() {
		target.onPresentScreen();
	}

	@Override
	public void onAdClosed() {
		target.onDismissScreen();
	}

	@Override
	public void onAdLeftApplication() {
		target.onLeaveApplication();
	}
}
