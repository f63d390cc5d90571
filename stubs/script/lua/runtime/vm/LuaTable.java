/*
 * Stand-in for the Lua engine's table (no interpreter). Numeric keys are Doubles, setting nil
 * removes a key, keys() keeps insertion order, length() is Lua's # and get() falls back to the
 * __index table of the metatable.
 */
package script.lua.runtime.vm;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class LuaTable implements Serializable {

	private final LinkedHashMap<Object, Object> entries;
	private LuaTable metatable;

	public LuaTable() {
		this(0);
	}

	public LuaTable(int size) {
		entries = new LinkedHashMap<Object, Object>(Math.max(size, 1));
	}

	private static Object key(Object key) {
		return key instanceof Number ? (Object) ((Number) key).doubleValue() : key;
	}

	public Object get(Object key) {
		Object value = entries.get(key(key));
		if (value == null && metatable != null && metatable.get("__index") instanceof LuaTable) {
			value = ((LuaTable) metatable.get("__index")).get(key);
		}
		return value;
	}

	public void set(Object key, Object value) {
		if (value == null) {
			entries.remove(key(key));
		} else {
			entries.put(key(key), value);
		}
	}

	public Object[] keys() {
		return entries.keySet().toArray();
	}

	public int length() {
		int n = 0;
		while (entries.containsKey((double) (n + 1))) {
			n++;
		}
		return n;
	}

	public void setMetatable(LuaTable metatable) {
		this.metatable = metatable;
	}
}
