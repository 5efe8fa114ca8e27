/*
 * Builds one script call per result and evaluates it through the cocos2d-x bridge. Each argument
 * is JSON-quoted, so quotes and backslashes inside it reach the script as a single string literal.
 */
package com.lorranor.sdk;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/** Hands results to the game's script, as calls of the same name on ChannelUtils there. */
public class ChannelUtils
{
	public static void onLoginRespone(String openid, String nickname, String accessToken, String result)
	{
		callScript("onLoginRespone", openid, nickname, accessToken, result);
	}

	public static void onExtenInterRespone(String key, String json)
	{
		callScript("onExtenInterRespone", key, json);
	}

	public static void onPayRespone(String json)
	{
		callScript("onPayRespone", json);
	}

	private static void callScript(String name, String... args)
	{
		StringBuilder script = new StringBuilder("ChannelUtils.").append(name).append('(');
		for (int i = 0; i < args.length; i++) {
			// Commas go only between arguments, so callScript("onPayRespone", "{\"a\":1}") yields
			// ChannelUtils.onPayRespone("{\"a\":1}"). A null argument is quoted as "".
			script.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
		}
		Cocos2dxJavascriptJavaBridge.evalString(script.append(')').toString());
	}
}
