/*
 * Thrown by PersistenceManager.load when no file exists for the name.
 */
package com.jallador.m2active.client.core.storage;

public class DataNotFoundException extends Exception {

	public DataNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
