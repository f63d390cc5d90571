package com.jallador.m2active.client.core;

/**
 * The bytes of a binary response.
 */
public class BinaryResult {

	private final byte[] bytes;

	public BinaryResult(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
