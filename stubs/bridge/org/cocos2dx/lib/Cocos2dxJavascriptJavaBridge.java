/*
 * Stand-in for the cocos2d-x engine's Java-to-script bridge (the engine is not rebuilt here):
 * instead of running the script in the game's JavaScript engine, it logs it under this class's name.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge
{
	public static void evalString(String script)
	{
		Log.i("Cocos2dxJavascriptJavaBridge", script);
	}
}
