/*
 * Parses the order JSON passed in the PARAMS extra and records its orderId in ChannelBase. It then
 * sends WeChat a PayReq built from the order's fields plus the fixed app and partner ids from
 * WXEntryActivity.
 */
package com.lorranor.luan2;

import android.app.Activity;
import android.os.Bundle;

import com.lorranor.ldt3.gfmotu.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the game's order to WeChat Pay; WXPayEntryActivity takes the answer. */
public class payActivity extends Activity
{
	public static final String PARAMS = "params";
	private static payActivity activity;

	public static payActivity getActivity()
	{
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		try {
			// getString throws JSONException for any missing key, so an incomplete order sends no
			// request and only prints the trace.
			JSONObject order = new JSONObject(getIntent().getStringExtra(PARAMS));
			// Stored before the request goes out, because the pay answer arrives in a different
			// activity that reports this id back to the game.
			ChannelBase.orderid = order.getString("orderId");
			PayReq req = new PayReq();
			req.appId = WXEntryActivity.APP_ID;
			req.partnerId = WXEntryActivity.PARTNER_Id;
			req.prepayId = order.getString("prepayId");
			req.nonceStr = order.getString("nonceStr");
			req.timeStamp = order.getString("timeStamp");
			// A fixed package value that WeChat Pay expects for app payments; every other field is
			// copied verbatim from the order.
			req.packageValue = "Sign=WXPay";
			req.sign = order.getString("sign");
			WXAPIFactory.createWXAPI(this, WXEntryActivity.APP_ID).sendReq(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
