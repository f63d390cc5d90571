package com.jallador.m2active.client.core;

import java.util.Hashtable;

/**
 * Response bodies kept in memory under their URL without scheme.
 */
public class ResponseCache {

	private static final ResponseCache instance = new ResponseCache();
	private final Hashtable<String, byte[]> entries = new Hashtable<String, byte[]>();

	public static ResponseCache getInstance() {
		return instance;
	}

	public void put(String url, byte[] data) {
		entries.put(url, data);
	}

	public byte[] get(String url) {
		return entries.get(url);
	}
}
