package com.jallador.m2active.client.auth;

import java.security.SecureRandom;

/**
 * Random client nonces for the X-M2Auth answer.
 */
public class NonceSource {

	private static final SecureRandom random = new SecureRandom();

	public byte[] generate() {
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		return nonce;
	}
}
