package com.lorranor.ldt3.gfmotu.wxapi;

import com.lorranor.sdk.ChannelAndroid;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WeChatApp;

/**
 * Example: starts the game as the launcher would, makes its first call, a WeChat login, lets the
 * WeChat stand-in's user sign in, and prints the script calls that reach the game.
 * Run: mvn -B test -Dtest=Start [-Dnickname=Bob]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		WeChatApp wechat = new WeChatApp(System.getProperty("nickname", "Alice"));
		Game.launch();
		ChannelAndroid.sharePlatform().showLoginView("wx");
		wechat.nextRequest();
		wechat.answerLogin(BaseResp.ErrCode.ERR_OK);
		Game.awaitScript("ChannelUtils.onLoginRespone(");
		for (String script : Game.scripts()) {
			System.out.println("game <- " + script);
		}
	}
}
