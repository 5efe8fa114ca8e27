/*
 * Shows the result of a WeChat payment. The SDK's pay reply reaches onResp, which posts a success
 * or fail marker to mHandler, and the handler sets the icon and text on the pay_result layout. The
 * OK button closes this screen. After a success it also closes the payment activity, reports the
 * order through ChannelUtils and clears isSuccess, so the report goes out once.
 */
package com.lorranor.ldt3.gfmotu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranor.luan2.ChannelBase;
import com.lorranor.luan2.DynamicResource;
import com.lorranor.luan2.payActivity;
import com.lorranor.sdk.ChannelUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    private ImageView paysuc;
	private TextView tvpay;
    private Boolean isSuccess = false;
    /**
     * Latest instance, set in onCreate; the button closes whichever instance registered last.
     */
    private static WXPayEntryActivity appObj = null;
	/**
	 * Only what 1 is handled. Any payRes other than the success marker shows the failure icon and
	 * text and leaves isSuccess false.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				String purchaseCode = msg.getData().getString("payRes");
                if(purchaseCode == "success"){
                	paysuc.setImageDrawable(getResources().getDrawable(DynamicResource.auth_follow_cb_chd));
                	tvpay.setText("支付成功");
                	isSuccess = true;
                }else {
                	paysuc.setImageDrawable(getResources().getDrawable(DynamicResource.timg1));
					tvpay.setText("支付失败");
                }
				break;
		}
	}
};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DynamicResource.pay_result);
        appObj = this;
        api = WXAPIFactory.createWXAPI(this, WXEntryActivity.APP_ID);
            
        // handleIntent runs before the views are looked up, but mHandler queues the message, so
        // handleMessage runs after onCreate has assigned paysuc and tvpay.
        api.handleIntent(getIntent(), this);
        paysuc = findViewById(DynamicResource.paysuc);
        tvpay = findViewById(DynamicResource.tvpay);
        Button bt = findViewById(DynamicResource.butok);
        bt.setOnClickListener(new View.OnClickListener(){
			 @Override
				public void onClick(View v) {
			    	if(isSuccess){
			    		payActivity.getActivity().finish();
			    		// Reports result 1 with the current ChannelBase.orderid and payType 4; a
			    		// failed payment sends no report from here.
			    		ChannelUtils.onPayRespone(String.format(
								"{\"result\":\"%d\",\"orderId\":\"%s\",\"payType\":\"%d\"}",
								1, ChannelBase.orderid, 4));				//支付类型 4：微信支付
			    		isSuccess = false;
			    	}
			    	appObj.finish();
		        }	
        });
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest reply.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// Only pay-type replies are handled; others leave the screen in its initial layout.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				 Message message = new Message();
                 message.what = 1;   
                 Bundle bundleData = new Bundle();
                 bundleData.putString("payRes", "success");  
                 message.setData(bundleData);  
                 mHandler.sendMessage(message);
			} else {
				 Message message = new Message();
	             message.what = 1;   
	             Bundle bundleData = new Bundle();
	             bundleData.putString("payRes", "fail"); 
	             message.setData(bundleData);  
	             mHandler.sendMessage(message);
			}
		}
	}
}
