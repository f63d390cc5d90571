package com.jallador.m2active.client.http;

/**
 * Told on the main thread when a request has finished; status is the request's error code, 0 when
 * it got a response.
 */
public interface HttpCallback {

	void httpFinished(ApiRequest request, int status);
}
