/*
 * Stand-in for the Google Mobile Ads SDK's AdView: a banner of one size.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	@Override
	protected AdSize getLoadSize() {
		return adSize;
	}
}
