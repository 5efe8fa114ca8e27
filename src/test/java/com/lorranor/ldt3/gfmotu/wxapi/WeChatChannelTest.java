/*
 * Robolectric tests that drive the WeChat channel end to end. Each test launches AppActivity
 * through Game with WeChatApp installed, makes a call the game's script would make, and answers it
 * from WeChatApp. It then checks what reached the bridge log, the saved "WX" preferences, toasts
 * or the pay screen. Login exchanges with WeChatApi run over HTTPS off the main thread, so tests
 * wait through Game.await instead of reading results at once.
 */
package com.lorranor.ldt3.gfmotu.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranor.ldt3.gfmotu.R;
import com.lorranor.luan2.AppActivity;
import com.lorranor.luan2.payActivity;
import com.lorranor.sdk.ChannelAndroid;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.WeChatApi;
import stubs.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatChannelTest
{
	/**
	 * Share parameters for a timeline webpage link. Tests derive the text and image variants by
	 * string replacement, so each replaced substring must match this text exactly.
	 */
	private static final String LINK = "{\"shareType\":\"invite\",\"timeLine\":\"1\",\"webpage\":\"1\",\"imageName\":\"\","
			+ "\"linkUrl\":\"https://example.com/game\",\"title\":\"Play\",\"desc\":\"Come and play\"}";
	/**
	 * The order that pay sends; its orderId A100 is what a paid answer reports back to the game.
	 */
	private static final String ORDER = "{\"orderId\":\"A100\",\"prepayId\":\"wx201\",\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"sign\":\"s1\"}";

	private WeChatApp wechat;
	private ActivityController<AppActivity> game;

	/**
	 * A new WeChatApp per test installs the WeChat package before launch, so the registration in
	 * AppActivity.onCreate finds it.
	 */
	@Before
	public void launch() throws Exception
	{
		wechat = new WeChatApp("Alice");
		game = Game.launch();
	}

	/**
	 * The "WX" preference file, opened in private mode, holds the login's openId, accessToken and
	 * refreshToken.
	 */
	private SharedPreferences saved()
	{
		return AppActivity.getActivity().getSharedPreferences("WX", 0);
	}

	/**
	 * Seeds saved tokens; commit writes synchronously, so the next login attempt sees them.
	 */
	private void save(String refreshToken)
	{
		saved().edit().putString("openId", "o1").putString("accessToken", "a1").putString("refreshToken", refreshToken).commit();
	}

	/**
	 * One full successful login: WeChatApp takes the request and answers with a code from
	 * WeChatApi, then the helper waits for the game's response script.
	 */
	private String login() throws Exception
	{
		ChannelAndroid.sharePlatform().showLoginView("wx");
		wechat.nextRequest();
		wechat.answerLogin(ErrCode.ERR_OK);
		return Game.awaitScript("ChannelUtils.onLoginRespone(");
	}

	/**
	 * Returns null when no request reached WeChat, as when WeChat is missing or the image can't be
	 * read; otherwise it rebuilds the request from the intent's extras.
	 */
	private SendMessageToWX.Req share(String json)
	{
		WXEntryActivity.extenInter("share", json);
		Intent request = wechat.nextRequest();
		return request == null ? null : new SendMessageToWX.Req(request.getExtras());
	}

	private WXPayEntryActivity pay()
	{
		ChannelAndroid.sharePlatform().pay(ORDER);
		// pay only starts payActivity; building it from that started intent runs its onCreate,
		// which sends the PayReq.
		Robolectric.buildActivity(payActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// The intent's command type 5 marks a pay request, matching WeChatApp.PAY.
		assertEquals(WeChatApp.PAY, wechat.nextRequest().getIntExtra("_wxapi_command_type", 0));
		WXPayEntryActivity screen = (WXPayEntryActivity) wechat.answerPay();
		// Drains the main looper so that anything the result screen posts has run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void launcherStartsTheGameRegisteredWithWeChat()
	{
		// getActivity returns the launched instance, and the first broadcast is the SDK's
		// registration of the app with WeChat.
		assertSame(game.get(), AppActivity.getActivity());
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		SendAuth.Resp resp = new SendAuth.Resp();
		// A response sent to AppActivity arrives as a new intent; its errCode 0 appears in the
		// first log line.
		game.newIntent(wechat.send(resp, AppActivity.class.getName()));
		assertEquals("app onResp 0", ShadowLog.getLogsForTag("motu").get(0).msg);
	}

	@Test
	public void loginAsksWeChat()
	{
		assertTrue(WXEntryActivity.showLoginView("wx"));
		SendAuth.Req req = new SendAuth.Req(wechat.nextRequest().getExtras());
		// WeChatApp echoes this fixed state back in its login answer.
		assertEquals("snsapi_userinfo login_state", req.scope + " " + req.state);
	}

	@Test
	public void loginAnswerReachesTheGame() throws Exception
	{
		String script = login();
		// Expected arguments are openId, nickname, accessToken, then "1" for success, with the id
		// and token compared against what was saved.
		assertEquals(String.format("ChannelUtils.onLoginRespone(\"%s\",\"Alice\",\"%s\",\"1\")",
				saved().getString("openId", null), saved().getString("accessToken", null)), script);
		assertFalse(saved().getString("refreshToken", "").isEmpty());
	}

	@Test
	public void refusedCodeReachesTheGameAsAFailedLogin() throws Exception
	{
		// Registering a different secret makes WeChatApi refuse the code exchange, so the game
		// gets empty fields and "0".
		WeChatApi.start(WXEntryActivity.APP_ID, "another secret");
		assertEquals("ChannelUtils.onLoginRespone(\"\",\"\",\"\",\"0\")", login());
	}

	@Test
	public void savedTokenLogsInAgainWithoutWeChat() throws Exception
	{
		login();
		// Clearing the log ensures the awaited script comes from the second login, not the first.
		ShadowLog.clear();
		assertTrue(ChannelAndroid.sharePlatform().showLoginView("wx"));
		assertTrue(Game.awaitScript("ChannelUtils.onLoginRespone(").contains("\"Alice\""));
		// No request reached WeChat, so the saved refresh token alone logged the user in again.
		assertNull(wechat.nextRequest());
	}

	@Test
	public void shareSendsTextLinkAndImage() throws Exception
	{
		// A webpage value of "text" sends plain text, and desc becomes the text object's content.
		SendMessageToWX.Req text = share(LINK.replace("\"webpage\":\"1\"", "\"webpage\":\"text\""));
		assertEquals("Come and play", ((WXTextObject) text.message.mediaObject).text);

		SendMessageToWX.Req link = share(LINK);
		// timeLine "1" selects the timeline scene; webpage "1" sends a link with title,
		// description and thumbnail.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, link.scene);
		assertEquals("https://example.com/game", ((WXWebpageObject) link.message.mediaObject).webpageUrl);
		assertEquals("Play/Come and play", link.message.title + "/" + link.message.description);
		assertTrue(link.message.thumbData.length > 0);

		// A 200x200 PNG in a temp file serves as the screenshot for the image share.
		File image = File.createTempFile("shot", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// timeLine "0" sends to a chat session; webpage "0" with an imageName path sends that
		// image.
		SendMessageToWX.Req shot = share(LINK.replace("\"timeLine\":\"1\",\"webpage\":\"1\",\"imageName\":\"\"",
				"\"timeLine\":\"0\",\"webpage\":\"0\",\"imageName\":\"" + image.getPath() + "\""));
		assertEquals(SendMessageToWX.Req.WXSceneSession, shot.scene);
		assertTrue(((WXImageObject) shot.message.mediaObject).imageData.length > 0);
	}

	@Test
	public void shareAnswerReachesTheGame()
	{
		share(LINK);
		wechat.answerShare(ErrCode.ERR_OK);
		// The answer names the outcome and echoes only the shareType from the request.
		assertEquals("[ChannelUtils.onExtenInterRespone(\"SharingSucceed\",\"{\\\"shareType\\\":\\\"invite\\\"}\")]",
				Game.scripts().toString());
	}

	@Test
	public void supportReachesTheGame()
	{
		WXEntryActivity.extenInter("SupportWeixin", "{}");
		WXEntryActivity.extenInter("SupportShare", "{}");
		// Both checks answer at once, without a WeChat round trip.
		assertEquals("[ChannelUtils.onExtenInterRespone(\"SupportWeixin\",\"{\\\"supportWx\\\":\\\"1\\\",\\\"installedWx\\\":\\\"1\\\"}\"), "
				+ "ChannelUtils.onExtenInterRespone(\"SupportShare\",\"{\\\"support\\\":\\\"1\\\"}\")]", Game.scripts().toString());
	}

	@Test
	public void paidOrderReachesTheGameOnOk() throws Exception
	{
		// Without this call, WeChatApp answers the pay request with ERR_COMM.
		wechat.payNextOrder();
		WXPayEntryActivity screen = pay();
		assertEquals("支付成功", ((TextView) screen.findViewById(R.id.tvpay)).getText().toString());
		assertEquals(R.drawable.auth_follow_cb_chd, shadowOf(((ImageView) screen.findViewById(R.id.paysuc)).getDrawable()).getCreatedFromResId());
		// Only pressing OK reports result 1, the saved orderId and payType 4 to the game, and it
		// finishes both pay activities.
		screen.findViewById(R.id.butok).performClick();
		assertEquals("[ChannelUtils.onPayRespone(\"{\\\"result\\\":\\\"1\\\",\\\"orderId\\\":\\\"A100\\\",\\\"payType\\\":\\\"4\\\"}\")]",
				Game.scripts().toString());
		assertTrue(payActivity.getActivity().isFinishing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutWeChatLoginAndShareToastAndSupportSaysNotInstalled()
	{
		// With WeChat removed, login and share fail locally with a toast, while SupportWeixin
		// still answers with installedWx "0".
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(WeChatApp.PACKAGE);
		assertFalse(ChannelAndroid.sharePlatform().showLoginView("wx"));
		assertEquals("未安装微信，请先安装", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertNull(share(LINK));
		assertEquals("未安装微信，请先安装", ShadowToast.getTextOfLatestToast());
		WXEntryActivity.extenInter("SupportWeixin", "{}");
		assertEquals("[ChannelUtils.onExtenInterRespone(\"SupportWeixin\",\"{\\\"supportWx\\\":\\\"1\\\",\\\"installedWx\\\":\\\"0\\\"}\")]",
				Game.scripts().toString());
	}

	@Test
	public void loginDeniedOrCancelledClearsSavedTokens() throws Exception
	{
		ChannelAndroid.sharePlatform().showLoginView("wx");
		wechat.nextRequest();
		// Tokens are saved after the request is out, so the denial and the cancel are what clear
		// the refresh token; neither reaches the game's script.
		save("r1");
		wechat.answerLogin(ErrCode.ERR_AUTH_DENIED);
		assertEquals("发送被拒绝", ShadowToast.getTextOfLatestToast());
		assertEquals("", saved().getString("refreshToken", null));
		save("r1");
		wechat.answerLogin(ErrCode.ERR_USER_CANCEL);
		assertEquals("发送取消", ShadowToast.getTextOfLatestToast());
		assertEquals("", saved().getString("refreshToken", null));
		assertTrue(Game.scripts().isEmpty());
	}

	@Test
	public void refusedRefreshTokenClearsTokensAndAsksWeChatAgain() throws Exception
	{
		// WeChatApi rejects this unknown refresh token. The channel then clears it and falls back
		// to a WeChat login request, which arrives from another thread, hence await.
		save("expired");
		assertTrue(ChannelAndroid.sharePlatform().showLoginView("wx"));
		assertEquals(WeChatApp.SEND_AUTH, Game.await(wechat::nextRequest).getIntExtra("_wxapi_command_type", 0));
		assertEquals("", saved().getString("refreshToken", null));
	}

	@Test
	public void unreadableImageToastsAndSendsNothing()
	{
		// A missing image path stops the share before any request and shows a toast.
		assertNull(share(LINK.replace("\"webpage\":\"1\",\"imageName\":\"\"", "\"webpage\":\"0\",\"imageName\":\"/no/such.png\"")));
		assertEquals("截图不可读取", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareCancelledOrFailedReachesTheGame()
	{
		share(LINK);
		// Each answer maps to its own event: cancel to SharingCanceled, failure to SharingFailed.
		wechat.answerShare(ErrCode.ERR_USER_CANCEL);
		share(LINK);
		wechat.answerShare(ErrCode.ERR_SENT_FAILED);
		assertEquals("[ChannelUtils.onExtenInterRespone(\"SharingCanceled\",\"{\\\"shareType\\\":\\\"invite\\\"}\"), "
				+ "ChannelUtils.onExtenInterRespone(\"SharingFailed\",\"{\\\"shareType\\\":\\\"invite\\\"}\")]", Game.scripts().toString());
	}

	@Test
	public void unpaidOrderShowsFailureAndOkReportsNothing()
	{
		// An unpaid answer shows the failure text and the timg1 icon. Pressing OK then closes only
		// the result screen, leaving payActivity running and the game unnotified.
		WXPayEntryActivity screen = pay();
		assertEquals("支付失败", ((TextView) screen.findViewById(R.id.tvpay)).getText().toString());
		assertEquals(R.drawable.timg1, shadowOf(((ImageView) screen.findViewById(R.id.paysuc)).getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.butok).performClick();
		assertTrue(Game.scripts().isEmpty());
		assertFalse(payActivity.getActivity().isFinishing());
		assertTrue(screen.isFinishing());
	}
}
