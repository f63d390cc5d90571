package com.jallador.m2active.client.http;

/**
 * Told how far a transfer has got, from 0 to 1.
 */
public interface ResponseCallback {

	void setProgress(float progress);
}
