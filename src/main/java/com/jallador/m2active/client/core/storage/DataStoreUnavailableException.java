/*
 * Thrown when storage cannot be created, read or written.
 */
package com.jallador.m2active.client.core.storage;

public class DataStoreUnavailableException extends Exception {

	public DataStoreUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
