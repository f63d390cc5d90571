package com.jallador.m2active.client.components;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;

/**
 * Base of the classes that Lua scripts use. A subclass registers its class table in the Lua
 * globals from its static block, and reports events to a Lua delegate table.
 */
public abstract class Component {

	/** The class table that the register calls fill, set by registerClass. */
	private static LuaTable registering;

	protected static void registerClass(String name, Class cls) {
		registering = new LuaTable();
		LuaState.globals.set(name, registering);
	}

	/** Names that the class table does not hold are looked up in the superclass's table. */
	protected static void registerSuperclass(String name) {
		LuaTable metatable = new LuaTable();
		metatable.set("__index", LuaState.globals.get(name));
		registering.setMetatable(metatable);
	}

	protected static void registerFunction(String name, LuaFunction function) {
		registering.set(name, function);
	}

	protected static void registerConstant(String name, Object value) {
		registering.set(name, value);
	}

	protected static void registerInstance(Component instance) {
		registering.set("instance", instance);
	}

	protected static void finishRegistration() {
		registering = null;
	}

	protected abstract String getTypeName();

	protected void fireEvent(LuaTable delegate, String name, Object sender) {
		callEvent(delegate, name, sender);
	}

	/** Calls the delegate's function of that name, if it has one. */
	protected void callEvent(LuaTable delegate, String name, Object... arguments) {
		Object function = delegate == null ? null : delegate.get(name);
		if (function instanceof LuaFunction) {
			LuaState.call(function, arguments);
		}
	}
}
