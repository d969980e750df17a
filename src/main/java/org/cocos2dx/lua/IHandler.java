package org.cocos2dx.lua;

// One Java function that the game's Lua side calls through AppInterface.
interface IHandler {
	/**
	 * The returned string is what the Lua side gets. A thrown exception reaches it as "".
	 */
	String handle(AppInterface app, String fun, String arg, String key) throws Exception;
}
