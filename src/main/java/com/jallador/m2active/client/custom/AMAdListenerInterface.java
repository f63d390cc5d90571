package com.jallador.m2active.client.custom;

/**
 * The ad events that AMAdListener forwards to a Lua-facing ad.
 */
public interface AMAdListenerInterface {

	void onAdReceived();

	void onAdFailed(int num);

	void onPresentScreen();

	void onDismissScreen();

	void onLeaveApplication();
}
