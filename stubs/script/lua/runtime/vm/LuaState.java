/*
 * Stand-in for the Lua engine's state (no interpreter): the globals, the arguments of one call
 * (from 0) and the results it pushes. call() runs a function as Lua would call it.
 */
package script.lua.runtime.vm;

import java.util.ArrayList;
import java.util.List;

public class LuaState {

	public static final LuaTable globals = new LuaTable();

	private final Object[] arguments;
	private final List<Object> results = new ArrayList<Object>();

	public LuaState(Object... arguments) {
		this.arguments = arguments;
	}

	public Object get(int index) {
		return index < arguments.length ? arguments[index] : null;
	}

	public void push(Object value) {
		results.add(value);
	}

	/** Calls a function with the arguments and returns the results it pushed. */
	public static Object[] call(Object function, Object... arguments) {
		LuaState state = new LuaState(arguments);
		int count = ((LuaFunction) function).call(state, arguments.length);
		List<Object> pushed = state.results;
		return pushed.subList(pushed.size() - count, pushed.size()).toArray();
	}

	/** Lua's tostring: whole numbers print without a fraction. */
	public static String tostring(Object value) {
		if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
			return Long.toString(((Double) value).longValue());
		}
		return String.valueOf(value);
	}
}
