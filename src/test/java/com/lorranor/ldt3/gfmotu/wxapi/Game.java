package com.lorranor.ldt3.gfmotu.wxapi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.lorranor.luan2.AppActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.WeChatApi;

/** Starts the game as the launcher does, and reads what reaches its script. */
class Game
{
	static ActivityController<AppActivity> launch() throws Exception
	{
		for (String name : new String[] {"api", "wxapi"}) {	// the SDK objects of an earlier test's app
			Field field = WXEntryActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		WeChatApi.start(WXEntryActivity.APP_ID, WXEntryActivity.APP_SECRET);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(AppActivity.class, launcher).setup();
	}

	/** The script calls that reached the game's bridge, in order. */
	static List<String> scripts()
	{
		List<String> scripts = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
			scripts.add(item.msg);
		}
		return scripts;
	}

	/** Runs the main looper until value gives something, as the requests' threads post back to it. */
	static <T> T await(Supplier<T> value) throws InterruptedException
	{
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(20);
		}
		fail("nothing came");
		return null;
	}

	static String awaitScript(String prefix) throws InterruptedException
	{
		return await(() -> scripts().stream().filter(script -> script.startsWith(prefix)).findFirst().orElse(null));
	}
}
