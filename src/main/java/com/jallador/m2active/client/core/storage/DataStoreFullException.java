/*
 * Thrown by PersistenceManager.save when writing fails with no usable space.
 */
package com.jallador.m2active.client.core.storage;

public class DataStoreFullException extends Exception {

	public DataStoreFullException(String message, Throwable cause) {
		super(message, cause);
	}
}
