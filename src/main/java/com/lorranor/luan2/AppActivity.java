/*
 * Launcher activity that publishes itself through a static field and connects the WeChat SDK to
 * itself: onCreate registers the API and onNewIntent forwards each new intent. The handler methods
 * only log what WeChat sends them.
 */
package com.lorranor.luan2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorranor.ldt3.gfmotu.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/** The game's launcher activity; the engine's view is not rebuilt here. */
public class AppActivity extends Activity implements IWXAPIEventHandler
{
	private static AppActivity activity;

	public static AppActivity getActivity()
	{
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// ChannelAndroid and other classes reach the running activity through this field; it holds
		// the most recently created instance.
		activity = this;
		WXEntryActivity.createWXAPI(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent returns the new one, such as a WeChat
		// response, before WXEntryActivity handles it.
		setIntent(intent);
		WXEntryActivity.IWXAPINewIntent(this);
	}

	@Override
	public void onReq(BaseReq baseReq)
	{
		Log.e("motu", "app onReq");
	}

	@Override
	public void onResp(BaseResp baseResp)
	{
		// A successful response has errCode 0, so it logs "app onResp 0".
		Log.e("motu", "app onResp " + baseResp.errCode);
	}
}
