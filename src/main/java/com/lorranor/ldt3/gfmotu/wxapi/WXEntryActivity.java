/*
 * Drives WeChat login and sharing for the game. The static entry points send an authorization or
 * share request through the shared wxapi handle, and the SDK's reply reaches an activity instance
 * in onResp. A login with no stored refresh token trades the returned code for tokens in
 * getResult; a stored refresh token goes to getResultForParam instead. Both paths post to the
 * instance handler, which chains getUID to fetch the nickname and then reports to ChannelUtils.
 * Tokens persist in the "WX" preferences, and the static wxSendReqType set by the request methods
 * tells onResp whether a reply belongs to a login or a share.
 */
package com.lorranor.ldt3.gfmotu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.imtoy.wechatdemo.util.JsonUtils;
import com.imtoy.wechatdemo.util.Util;
import com.lorranor.luan2.AppActivity;
import com.lorranor.sdk.ChannelAndroid;
import com.lorranor.sdk.ChannelUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{

	/**
	 * Scope and state sent with the authorization request built in showLoginView.
	 */
	private static final String WEIXIN_SCOPE = "snsapi_userinfo";
	private static final String WEIXIN_STATE = "login_state";
	public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String PARTNER_Id = "YOUR_PARTNER_ID";
	/**
	 * api is created per instance in onCreate and only dispatches incoming intents. wxapi is built
	 * once by createWXAPI and used for sending requests and for install checks. showLoginView and
	 * extenInter dereference wxapi, so createWXAPI must run first.
	 */
	private static IWXAPI api;
	private static IWXAPI wxapi;
	/**
	 * Values of wxSendReqType that onResp branches on; the initial 0 matches neither, so a reply
	 * before any request only shows a toast.
	 */
	public static final int WX_LOGIN  = 1;
	public static final int WX_SHARE = 2;
	public static final String APP_SECRET = "YOUR_WX_APP_SECRET";
	protected static final int THUMB_SIZE = 100;
	/**
	 * Message codes the worker threads post to handler.
	 */
	public static final int RETURN_OPENID_ACCESSTOKEN = 0;
	public static final int RETURN_NICKNAME_UID = 1;
	public static final int RETURN_LOGIN_FAILED = 2;
	/**
	 * Static so a value set by the static request methods is seen by whichever instance receives
	 * the callback.
	 */
	public static int wxSendReqType = 0;
    /**
     * shareType from the last share request, echoed back in every share result JSON.
     */
    public static String shareWxType = "";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The reply arrives in the launching intent; handleIntent parses it and calls onReq or
		// onResp on this instance.
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Dispatches again when the activity is reused with a new intent, so a later reply is
		// still handled.
		api.handleIntent(intent, this);
		
	}
	@Override
	public void onReq(BaseReq baseReq)
	{
		Log.e("motu","wx onReq");
		// Requests that start in WeChat are not handled; the activity just closes.
		this.finish();
	}

	@Override
	public void onResp(BaseResp baseResp)
	{
		// node carries only shareType. It is filled in every branch but sent to ChannelUtils only
		// for shares.
		JSONObject node = new JSONObject();
		switch (baseResp.errCode) {
        case BaseResp.ErrCode.ERR_AUTH_DENIED: // 发送被拒绝
        	// A denied login wipes the stored tokens, so the next showLoginView starts a full
        	// authorization rather than a refresh.
        	if(wxSendReqType == WX_LOGIN) setWxParam("", "", "");
        	try {
                node.put("shareType",shareWxType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
			if(wxSendReqType == WX_SHARE){
				ChannelUtils.onExtenInterRespone("SharingFailed",node.toString());
			}
			Toast.makeText(AppActivity.getActivity(), "发送被拒绝", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL: // 发送取消
			if(wxSendReqType == WX_LOGIN) setWxParam("", "", "");
            try {
                node.put("shareType",shareWxType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
                if(wxSendReqType == WX_SHARE){
				ChannelUtils.onExtenInterRespone("SharingCanceled", node.toString());
			}
			Toast.makeText(AppActivity.getActivity(), "发送取消", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_OK:
            try {
                node.put("shareType",shareWxType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
			if(wxSendReqType == WX_LOGIN){	 //登录 
				// The cast to SendAuth.Resp holds only for login replies, so it stays inside the
				// WX_LOGIN check. getResult runs asynchronously, so the success toast reflects
				// authorization only, not the token exchange.
				String code = ((SendAuth.Resp) baseResp).code;			//即为所需的code
				getResult(code);										//请求access_token和openId
				Toast.makeText(AppActivity.getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
	        	Log.e("motu", "登录成功");
			}else if(wxSendReqType == WX_SHARE){ //分享 
				Log.e("motu", "分享成功");
				Toast.makeText(AppActivity.getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
				ChannelUtils.onExtenInterRespone("SharingSucceed",node.toString());
			}
			break;
		// Any other code is handled like a denial. Login tokens are cleared, or SharingFailed is
		// reported, and the raw code is shown; for example, -5 displays "发送返回：-5".
		default:
        	if(wxSendReqType == WX_LOGIN) setWxParam("", "", "");
            try {
                node.put("shareType",shareWxType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(wxSendReqType == WX_SHARE){
                ChannelUtils.onExtenInterRespone("SharingFailed",node.toString());
            }
			Toast.makeText(AppActivity.getActivity(), "发送返回：" + baseResp.errCode, Toast.LENGTH_SHORT).show();
			break;
		}
		// Finishes in every branch; results reach the game only through ChannelUtils.
		this.finish();
	}

	/**
	 * Trades the authorization code for openid, access and refresh tokens on a new thread. All
	 * three are stored via setWxParam, then RETURN_OPENID_ACCESSTOKEN is posted so the handler
	 * continues with getUID. A null reply, a network error or a missing field (getString throws)
	 * posts RETURN_LOGIN_FAILED instead.
	 */
	private void getResult(String code){
		new Thread(){
			public void run(){
				String access_tokenStr = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+ APP_ID + "&secret="+ 
						APP_SECRET + "&code="+ code + "&grant_type=authorization_code";
				JSONObject jsonObject;
				try {
					jsonObject = JsonUtils.initSSLWithHttpClinet(access_tokenStr);
					if(null != jsonObject){
						String openId = jsonObject.getString("openid").trim();
						String accessToken = jsonObject.getString("access_token").trim();
						String refreshToken = jsonObject.getString("refresh_token").trim();
						setWxParam(openId , accessToken , refreshToken);
						
						Message msg = handler.obtainMessage();
			        	msg.what = RETURN_OPENID_ACCESSTOKEN;
			        	Bundle bundle = new Bundle();
			        	bundle.putString("openid", openId);
			        	bundle.putString("access_token", accessToken);
			        	msg.obj = bundle;
			        	handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				}
			}

		}.start();
	}
	/**
	 * Last step of both login paths: fetches the profile with the token pair and posts nickname,
	 * unionid, openid and token as RETURN_NICKNAME_UID. nickname is required, so a missing one
	 * fails the login. unionid uses optString and becomes an empty string when absent.
	 */
	private void getUID(final String openId, final String accessToken){
		new Thread(){
			public void run(){
			String userInfoStr = "https://api.weixin.qq.com/sns/userinfo?"
						+"access_token="+accessToken+"&"+"openid="+openId;
				JSONObject userJsonObject;
				try {
					userJsonObject = JsonUtils.initSSLWithHttpClinet(userInfoStr);
					if (null == userJsonObject) {
						handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
						return;
					}
					String nickname = userJsonObject.getString("nickname");
					String unionid = userJsonObject.optString("unionid");
					Message msg = handler.obtainMessage();
		        	msg.what = RETURN_NICKNAME_UID;
		        	Bundle bundle = new Bundle();
		        	bundle.putString("nickname", nickname);
		        	bundle.putString("unionid", unionid);
		        	bundle.putString("openid", openId);
		        	bundle.putString("access_token", accessToken);
		        	msg.obj = bundle;
		        	handler.sendMessage(msg);
                   Log.e("gfmotu","openid = "+openId);
                    Log.e("gfmotu","unionid = "+unionid);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				}  catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				}
			}
		}.start();
	}

	/**
	 * Silent re-login from a stored refresh token. If the reply contains errcode, the tokens are
	 * cleared, so a later showLoginView starts a full authorization, and ChannelAndroid is asked
	 * to show the login view again. On success only openid and access_token are read, the stored
	 * values stay as they were, and the flow continues to getUID.
	 */
	public void getResultForParam(final String oid, final String aToken, final String rToken) {
		new Thread(){
			public void run(){
				String refresh_tokenStr = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid="+ APP_ID
						+"&grant_type=refresh_token&refresh_token="+rToken;
				JSONObject jsonObject;
				try {
					jsonObject = JsonUtils.initSSLWithHttpClinet(refresh_tokenStr);
					if(null != jsonObject){
						if (jsonObject.has("errcode")) {
							setWxParam("" , "" , "");
							ChannelAndroid.sharePlatform().showLoginView("wx");
						} else {
							String openId = jsonObject.getString("openid").trim();
							String accessToken = jsonObject.getString("access_token").trim();
							Message msg = handler.obtainMessage();
							msg.what = RETURN_OPENID_ACCESSTOKEN;
							Bundle bundle = new Bundle();
							bundle.putString("openid", openId);
							bundle.putString("access_token", accessToken);
							msg.obj = bundle;
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RETURN_LOGIN_FAILED);
				}
			}
		}.start();
	}
	/**
	 * Handler() binds to the looper of the thread that builds the instance. It turns worker
	 * results into the next step: tokens lead to getUID, and a profile leads to onLoginRespone
	 * with status "1". A failure reports "0" with empty fields.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RETURN_OPENID_ACCESSTOKEN:
				Bundle bundle = (Bundle) msg.obj;
				String access_token = bundle.getString("access_token");
				String openid = bundle.getString("openid");
				getUID(openid, access_token);
				break;
			case RETURN_LOGIN_FAILED:
				ChannelUtils.onLoginRespone("", "", "", "0");
				break;
			case RETURN_NICKNAME_UID:
				Bundle bundle1 = (Bundle) msg.obj;
				String nickname = bundle1.getString("nickname");
				String openid1 = bundle1.getString("openid");
                String access_token1 = bundle1.getString("access_token");
                // The reported id is openid; unionid is in the bundle but not forwarded.
                ChannelUtils.onLoginRespone(openid1, nickname, access_token1, "1");
				break;
			}
		}
	};


	/**
	 * Stores the token triple in the private "WX" preferences through the main activity's context.
	 * commit writes synchronously, so an immediate showLoginView sees the new values. Empty
	 * strings mean logged out, because showLoginView branches on an empty refreshToken.
	 */
	public void setWxParam(String openId  , String accessToken , String refreshToken) {
		
		SharedPreferences sp = AppActivity.getActivity().getSharedPreferences("WX", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("openId", openId);
		editor.putString("accessToken", accessToken);
		editor.putString("refreshToken", refreshToken);
		editor.commit();
	}
	/**
	 * Tags a request with its type plus the current milliseconds; for example, "text" at 1234
	 * gives "text1234", and a null type gives just "1234".
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	/**
	 * Builds the shared wxapi lazily, once. Later calls do nothing, so only the first caller's
	 * handler receives the initial intent here.
	 */
	public static void createWXAPI(IWXAPIEventHandler eventHandler){
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(AppActivity.getActivity(), APP_ID);
			wxapi.registerApp(APP_ID);
			wxapi.handleIntent(AppActivity.getActivity().getIntent(), eventHandler);
		}
	}
	/**
	 * Ensures wxapi exists and then dispatches the main activity's current intent. On the very
	 * first call that intent is handled twice, once inside createWXAPI.
	 */
	public static void IWXAPINewIntent(IWXAPIEventHandler eventHandler) {
		createWXAPI(eventHandler);
		wxapi.handleIntent(AppActivity.getActivity().getIntent(), eventHandler);
	}
	
	/**
	 * Returns false only when param is "wx" and WeChat is not installed. Any other param does
	 * nothing and still returns true.
	 */
	public static boolean showLoginView(String param) {
		String openId = "";
		String accessToken = "";
		String refreshToken = "";
		if (param.equals("wx")) {
			if (!wxapi.isWXAppInstalled()){    
				Toast.makeText(AppActivity.getActivity(), "未安装微信，请先安装", Toast.LENGTH_SHORT).show();
				return false; 
			}	
			SharedPreferences sp = AppActivity.getActivity().getSharedPreferences("WX", Activity.MODE_PRIVATE);
			openId = sp.getString("openId" , "");
			accessToken = sp.getString("accessToken" , "");
			refreshToken = sp.getString("refreshToken" , "");
			// No refresh token means full authorization; the reply comes back to onResp, where
			// wxSendReqType is WX_LOGIN.
			if (refreshToken.equals("")) {
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = WEIXIN_SCOPE;				//应用授权作用域
				req.state = WEIXIN_STATE; 				//用来标识请求的唯一性
				wxapi.sendReq(req);
				wxSendReqType = WX_LOGIN;
			} else {
				// getResultForParam needs only this instance's handler and the static fields.
				WXEntryActivity wxactivity = new WXEntryActivity();
				wxactivity.getResultForParam(openId ,accessToken , refreshToken);		//请求刷新令牌以获取accessToken和openId
			}
		}
		return true;
	}

	/**
	 * Handles extension calls from the game, keyed by name. SupportWeixin answers installedWx 1 or
	 * 0, SupportShare answers support 1, and share builds and sends a share request; any other key
	 * is ignored.
	 */
	public static void extenInter(String key, String paramsJson) {
		if(key.equals("SupportWeixin")){
			ChannelUtils.onExtenInterRespone("SupportWeixin", String.format("{\"supportWx\":\"1\",\"installedWx\":\"%d\"}", wxapi.isWXAppInstalled() ? 1 : 0));
		}else if(key.equals("SupportShare")){
			ChannelUtils.onExtenInterRespone("SupportShare", "{\"support\":\"1\"}");
		}else if(key.equals("share")){
			if (!wxapi.isWXAppInstalled()){
				Toast.makeText(AppActivity.getActivity(),"未安装微信，请先安装", Toast.LENGTH_SHORT).show();
			} else {
				String isTimeline = "";
				String desc = "";
				String title = "";
				String webpageUrl = "";
				String isWebPage = "";
				String path = "";
				// Set before parsing, so onResp treats the coming reply as a share even if no
				// request ends up being sent.
				wxSendReqType = WX_SHARE;
				JSONObject extjson;
				// Every key is read with getString, so the first missing key stops the parsing and
				// the later fields keep their empty defaults. For example, a missing "imageName"
				// leaves path, linkUrl, title and desc empty.
				try {
					extjson = new JSONObject(paramsJson);
					shareWxType = extjson.getString("shareType");
					isTimeline = extjson.getString("timeLine");		//0:朋友 ，1：朋友圈
					isWebPage = extjson.getString("webpage");
					path = extjson.getString("imageName");
					webpageUrl = extjson.getString("linkUrl");
					title = extjson.getString("title");
					desc = extjson.getString("desc");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// webpage picks the message kind: "text" sends desc, "0" sends the image file at
				// imageName, and "1" sends a link card. Any other value, including empty after a
				// parse failure, sends nothing.
				if ("text".equals(isWebPage)) {
					// 初始化一个WXTextObject对象，填写分享的文本内容
					WXTextObject textObj = new WXTextObject();
					textObj.text = desc;
					// 用WXTextObject对象初始化一个WXMediaMessage对象
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					// 发送文本类型的消息时，也可以将文本内容设置给msg.description
					msg.description = desc;
					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
					req.message = msg;
					// Only "1" selects the timeline; any other value, empty included, goes to a
					// chat session.
					if ("1".equals(isTimeline)) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					} else {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					}
					// 调用api接口，发送数据到微信
					wxapi.sendReq(req);
				} else if ("0".equals(isWebPage)) {
					// The file must be both readable and present. Otherwise a toast gives the
					// reason and the method returns without sending anything.
					File mFile = new File(path);
					Bitmap bmp = null;
					if (mFile.canRead()) {
						Log.d("zy", "可读");
						 if(mFile.exists()){
				                bmp = BitmapFactory.decodeFile(path);
				            }else{
				            	Toast.makeText(AppActivity.getActivity(), "截图不存在", Toast.LENGTH_SHORT).show();
				            }
					}else{
						Toast.makeText(AppActivity.getActivity(), "截图不可读取", Toast.LENGTH_SHORT).show();
					}
					if (bmp == null) {
						return;
					}
					
					// 初始化WXImageObject和WXMediaMessage对象
					WXImageObject imgObj = new WXImageObject(bmp);
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
					// The thumbnail is scaled from bmp before bmp is recycled. Scaling ignores
					// aspect ratio, so a 1080×1920 screenshot becomes 100×100.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
							THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("img");
					req.message = msg;
					if ("1".equals(isTimeline)) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					} else {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					}
					wxapi.sendReq(req);
				} else if ("1".equals(isWebPage)) {
					Resources appResources = AppActivity.getActivity().getResources();
					String appPackageName = AppActivity.getActivity().getPackageName();
				
					//初始化一个WXWebpageObject，填写url
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = webpageUrl;
					//用WXWebpageObject对象初始化一个WXMediaMessage对象
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = desc;
					// The thumbnail comes from the drawable named app_icon, looked up by name at
					// runtime in the app's own package.
					Bitmap bmp = BitmapFactory.decodeResource(AppActivity.getActivity().getResources(),
							appResources.getIdentifier("app_icon", "drawable", appPackageName));
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					// If no thumbnail is made, a toast is shown but the link is still sent, just
					// without thumbData.
					if (thumbBmp == null) {
						Toast.makeText(AppActivity.getActivity(), "图片不能为空", Toast.LENGTH_SHORT).show();
					} else {
						msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
					}
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					if ("1".equals(isTimeline)) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					} else {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					}
					wxapi.sendReq(req);
				}
			}
		}
	}
}
