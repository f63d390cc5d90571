/*
 * Stores Lua tables by name with Java serialization, one file per name in a storage folder under
 * the app's files directory. getInstance builds a new manager on each call once the client
 * activity has set appContext; file() creates the folder on first use, and load and save map
 * failures to the three storage exceptions.
 */
package com.jallador.m2active.client.core;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.storage.DataNotFoundException;
import com.jallador.m2active.client.core.storage.DataStoreFullException;
import com.jallador.m2active.client.core.storage.DataStoreUnavailableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import script.lua.runtime.vm.LuaTable;

/**
 * Keeps Lua tables under a name in the app's files, one file a name; values keep their Java types.
 */
public class PersistenceManager {

	private final File directory;

	private PersistenceManager(File directory) {
		this.directory = directory;
	}

	/** Null until the client has started. */
	public static PersistenceManager getInstance() {
		return M2ActiveClient.appContext == null ? null
				: new PersistenceManager(new File(M2ActiveClient.appContext.getFilesDir(), "storage"));
	}

	private File file(String name) throws DataStoreUnavailableException {
		// Creates the folder on demand; fails only when it is missing and mkdirs cannot make it.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new DataStoreUnavailableException("no storage at " + directory, null);
		}
		return new File(directory, name);
	}

	public boolean contains(String name) throws DataStoreUnavailableException {
		return file(name).exists();
	}

	public LuaTable load(String name) throws DataStoreUnavailableException, DataNotFoundException {
		File file = file(name);
		// A missing file is DataNotFound, while an unreadable stream or an unknown class is
		// DataStoreUnavailable.
		if (!file.exists()) {
			throw new DataNotFoundException(name, null);
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (LuaTable) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new DataStoreUnavailableException("cannot read " + name, e);
		}
	}

	public void save(String name, LuaTable table) throws DataStoreUnavailableException, DataStoreFullException {
		File file = file(name);
		// Overwrites any earlier file of that name.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(table);
		} catch (IOException e) {
			// Usable space of exactly zero is taken as a full store; any other write failure is
			// reported as unavailable.
			if (directory.getUsableSpace() == 0) {
				throw new DataStoreFullException("no space for " + name, e);
			}
			throw new DataStoreUnavailableException("cannot write " + name, e);
		}
	}
}
