/*
 * Stand-in for the Google Mobile Ads SDK's PublisherAdView: a banner that may take any of its
 * sizes; the placeholder takes the first.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class PublisherAdView extends BaseAdView {

	private AdSize[] adSizes;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
	}

	@Override
	protected AdSize getLoadSize() {
		return adSizes[0];
	}
}
