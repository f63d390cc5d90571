package com.jallador.m2active.client.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.components.Component;

import script.lua.runtime.vm.LuaFunction;
import script.lua.runtime.vm.LuaState;

/**
 * Lua class View: a component shown on the client's screen. The view is made by createView when
 * the component is constructed, and Lua reads its integer properties through __index.
 */
public abstract class ViewComponent extends Component {

	protected View view;

	protected ViewComponent() {
		view = createView(M2ActiveClient.context);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		M2ActiveClient.getInstance().addContentView(view, params != null ? params
				: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	protected abstract View createView(Context context);

	protected Integer getIntProperty(String name) {
		if ("width".equals(name)) {
			return view.getWidth();
		} else if ("height".equals(name)) {
			return view.getHeight();
		}
		return null;
	}

	/** Lua call is view.name, that is __index(view, name); a number comes back as a Double. */
	private static class Index implements LuaFunction {
		@Override
		public int call(LuaState luaState, int passedArgumentsCount) {
			Integer value = ((ViewComponent) luaState.get(0)).getIntProperty((String) luaState.get(1));
			luaState.push(value == null ? null : value.doubleValue());
			return 1;
		}
	}

	static {
		registerClass("View", ViewComponent.class);
		registerFunction("__index", new Index());
		finishRegistration();
	}
}
