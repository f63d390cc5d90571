/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: a size in dp; the smart banner spans the
 * screen's width.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/**
	 * The SDK's smart banner takes its height from the screen (32, 50 or 90 dp); here it is always
	 * 50 dp.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidthInPixels(Context context) {
		return width < 0 ? context.getResources().getDisplayMetrics().widthPixels : toPixels(context, width);
	}

	public int getHeightInPixels(Context context) {
		return toPixels(context, height);
	}

	private static int toPixels(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
