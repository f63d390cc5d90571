package com.jallador.m2active.client.core;

import com.jallador.m2active.client.components.Component;

import script.lua.runtime.vm.LuaTable;

/**
 * Base of the Lua modules: a module is a class table whose functions are called on the module
 * itself, and its results go to the listener table that a script handed in.
 */
public abstract class ScriptModule extends Component {

	protected static void registerModule(String name, Class cls) {
		registerClass(name, cls);
	}

	protected abstract String getName();

	@Override
	protected String getTypeName() {
		return getName();
	}

	protected void callListener(LuaTable listener, String name, Object[] arguments) {
		callEvent(listener, name, arguments);
	}
}
