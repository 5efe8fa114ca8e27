/*
 * Stand-in for the WeChat app on the phone, which these machines lack (Robolectric side, test scope).
 * It installs a package com.tencent.mm that the real OpenSDK accepts, takes the requests that the SDK
 * starts, and answers each through the SDK's own channel (MMessageActV2), as WeChat does. Its user
 * signs in at the WeChat OAuth API stand-in (WeChatApi). Payment is billing: it answers unpaid unless
 * its caller tells it to pay.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeChatApp
{
	public static final String PACKAGE = "com.tencent.mm";
	public static final int SEND_AUTH = 1, PAY = 5;

	private final Application app = RuntimeEnvironment.getApplication();
	private final String nickname;
	private Intent request;
	private boolean payNext;

	/** Installs WeChat with its user signed in. */
	public WeChatApp(String nickname) throws ReflectiveOperationException
	{
		this.nickname = nickname;
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] {new Signature((String) signature.get(null))};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 638058496);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".plugin.base.stub.WXPayEntryActivity");
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The next request that the app started in WeChat, or null; WeChat answers the app that sent it. */
	public Intent nextRequest()
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (PACKAGE.equals(intent.getComponent().getPackageName())) {
				return request = intent;
			}
		}
		return null;
	}

	/** The user pays the next order that WeChat is asked to pay. */
	public void payNextOrder()
	{
		payNext = true;
	}

	/** Answers a login: with errCode OK, a code that the API stand-in issued for this user. */
	public Activity answerLogin(int errCode)
	{
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.state = "login_state";
		if (errCode == BaseResp.ErrCode.ERR_OK) {
			String appId = Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
			resp.code = WeChatApi.signIn(appId, nickname);
		}
		return answer(resp, "WXEntryActivity");
	}

	public Activity answerShare(int errCode)
	{
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = errCode;
		return answer(resp, "WXEntryActivity");
	}

	/** Answers a pay request: paid only when payNextOrder was called. */
	public Activity answerPay()
	{
		PayResp resp = new PayResp();
		resp.errCode = payNext ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
		payNext = false;
		return answer(resp, "WXPayEntryActivity");
	}

	/** Sends resp to the app's wxapi activity entry, and starts that activity with it, as Android would. */
	private Activity answer(BaseResp resp, String entry)
	{
		String className = app.getPackageName() + ".wxapi." + entry;
		try {
			Class<? extends Activity> activity = Class.forName(className).asSubclass(Activity.class);
			return Robolectric.buildActivity(activity, send(resp, className)).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends resp to the app's activity className; returns the intent that this leaves. */
	public Intent send(BaseResp resp, String className)
	{
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		args.targetPkgName = app.getPackageName();
		args.targetClassName = className;
		MMessageActV2.send(app, args);
		return shadowOf(app).getNextStartedActivity();
	}
}
