package com.jallador.m2active.client.core;

import android.os.Build;

/**
 * What the client tells servers about itself in its user agent.
 */
public class ClientInfo {

	public static String getClientName() {
		return "M2ActiveClient";
	}

	public static String getOsVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
}
