/*
 * Stand-in for an opened ad of the Google Mobile Ads SDK, shared by the banner and the
 * interstitial: a plain solid cover over the activity's content with a "Close" button. Close
 * removes the cover and tells the listener onAdClosed; a tap elsewhere on it is a click on the ad,
 * onAdLeftApplication (the stand-in opens nothing outside the app).
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

final class AdCover {

	private AdCover() {
	}

	static void open(Context context, AdListener listener) {
		FrameLayout cover = new FrameLayout(context);
		cover.setBackgroundColor(Color.rgb(21, 101, 192));
		cover.setOnClickListener(v -> listener.onAdLeftApplication());
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(v -> {
			((ViewGroup) cover.getParent()).removeView(cover);
			listener.onAdClosed();
		});
		cover.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		((Activity) context).addContentView(cover, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listener.onAdOpened();
	}
}
