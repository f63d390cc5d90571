/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: what a load asks for, built by its Builder.
 */
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	final List<String> testDevices = new ArrayList<String>();
	Integer gender;
	Date birthday;
	Location location;
	AdMobExtras extras;

	@Override
	public String toString() {
		return "testDevices=" + testDevices + " gender=" + gender + " birthday=" + birthday
				+ " location=" + location + " extras=" + (extras == null ? null : extras.getExtras());
	}

	public static class Builder {

		protected final AdRequest request;

		public Builder() {
			this(new AdRequest());
		}

		protected Builder(AdRequest request) {
			this.request = request;
		}

		public Builder addTestDevice(String deviceId) {
			request.testDevices.add(deviceId);
			return this;
		}

		public Builder setGender(int gender) {
			request.gender = gender;
			return this;
		}

		public Builder setBirthday(Date birthday) {
			request.birthday = birthday;
			return this;
		}

		public Builder setLocation(Location location) {
			request.location = location;
			return this;
		}

		public Builder addNetworkExtras(AdMobExtras extras) {
			request.extras = extras;
			return this;
		}

		/**
		 * Hands back the builder's own request, so later calls on this builder still change it,
		 * unlike the SDK, whose build() makes a new request.
		 */
		public AdRequest build() {
			return request;
		}
	}
}
