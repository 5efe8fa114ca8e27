package com.lorranor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.lorranor.ldt3.gfmotu.wxapi.WXEntryActivity;
import com.lorranor.luan2.AppActivity;
import com.lorranor.luan2.ChannelBase;
import com.lorranor.luan2.payActivity;

/** The WeChat channel that the game's script calls. */
public class ChannelAndroid extends ChannelBase
{
	private static final ChannelAndroid instance = new ChannelAndroid();

	public static ChannelAndroid sharePlatform()
	{
		return instance;
	}

	public boolean showLoginView(String param)
	{
		return WXEntryActivity.showLoginView(param);
	}

	/** Pays the order that paramsJson describes (orderId, prepayId, nonceStr, timeStamp, sign). */
	public void pay(String paramsJson)
	{
		Activity activity = AppActivity.getActivity();
		activity.startActivity(new Intent(activity, payActivity.class).putExtra(payActivity.PARAMS, paramsJson));
	}
}
