/*
 * Stand-in for the Lua engine's function type: a function that Java hands to Lua. It reads its
 * arguments from the state, pushes its results onto it and returns how many it pushed.
 */
package script.lua.runtime.vm;

public interface LuaFunction {

	int call(LuaState luaState, int passedArgumentsCount);
}
