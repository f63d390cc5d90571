package com.jallador.m2active.client.core;

import java.util.UUID;

/**
 * The session token (acit) by which the backend knows this client, made once a process.
 */
public class SessionTokenProvider {

	private static final SessionTokenProvider instance = new SessionTokenProvider();
	private final String token = UUID.randomUUID().toString();

	public static SessionTokenProvider getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
