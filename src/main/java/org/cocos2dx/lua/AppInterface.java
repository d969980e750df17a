package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

/**
 * The game's Lua-to-Java entry. The game Activity calls init(this); the Lua side calls
 * call(fun, arg, key), which hands it to the handler registered under fun.
 */
public class AppInterface {
	/**
	 * Set by init. getActivity before init throws a NullPointerException, and call before init
	 * hands the handlers a null app.
	 */
	private static AppInterface instance;
	/**
	 * Filled once at class load. The keys are the fun names the Lua side passes to call.
	 */
	private static final HashMap<String, IHandler> handlers = new HashMap<String, IHandler>();
	public Activity _activity;

	static {
		handlers.put("SendUserInfo", new SendUserInfo());
	}

	public static void init(Activity activity) {
		instance = new AppInterface();
		instance._activity = activity;
	}

	public static Activity getActivity() {
		return instance._activity;
	}

	// An unknown function or a failing handler answers "".
	public static String call(String fun, String arg, String key) {
		IHandler handler = handlers.get(fun);
		if (handler == null) {
			Log.e("AppInterface", "no handler for " + fun);
			return "";
		}
		// Any exception from a handler becomes "", so the Lua side never sees a Java exception.
		try {
			return handler.handle(instance, fun, arg, key);
		} catch (Exception e) {
			Log.e("AppInterface", fun + " failed", e);
			return "";
		}
	}
}
