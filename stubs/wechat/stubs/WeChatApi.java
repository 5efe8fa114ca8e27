/*
 * Stand-in for WeChat's OAuth web API at https://api.weixin.qq.com, a sign-in service that these
 * machines can't reach. An HTTPS server on 127.0.0.1:443 with a key store for api.weixin.qq.com
 * (stubs/api.weixin.qq.com.p12); the test JVM finds it through stubs/hosts and trusts it through
 * stubs/truststore.p12 (the pom's argLine). It issues and checks codes and tokens for the apps
 * registered with it, and answers wrong input in WeChat's errcode form.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApi
{
	private static final char[] PASSWORD = "changeit".toCharArray();

	/** Apps, codes, tokens and users; kept in the JVM's properties, as Robolectric loads this class again for each sandbox. */
	@SuppressWarnings("unchecked")
	private static final Map<String, String> grants = (Map<String, String>) System.getProperties()
			.computeIfAbsent("stubs.WeChatApi", key -> new ConcurrentHashMap<String, String>());

	/** Registers an app with WeChat and starts the API, once per JVM. */
	public static synchronized void start(String appId, String appSecret) throws Exception
	{
		grants.put("secret:" + appId, appSecret);
		if (grants.putIfAbsent("started", "yes") != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/api.weixin.qq.com.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", WeChatApi::handle);
		server.start();
	}

	/** The user signs in to the app in WeChat: a code that the app can exchange once for tokens. */
	public static String signIn(String appId, String nickname)
	{
		String openId = "o" + UUID.nameUUIDFromBytes((appId + "/" + nickname).getBytes(StandardCharsets.UTF_8));
		grants.put("user:" + openId, nickname);
		String code = newToken();
		grants.put("code:" + appId + ":" + code, openId);
		return code;
	}

	private static String newToken()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		byte[] body;
		try {
			body = answer(exchange.getRequestURI().getPath(), query).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static JSONObject answer(String path, Map<String, String> query) throws JSONException
	{
		String appId = query.get("appid");
		switch (path) {
		case "/sns/oauth2/access_token": {
			if (!"authorization_code".equals(query.get("grant_type"))) {
				return error(40002, "invalid grant_type");
			}
			String secret = grants.get("secret:" + appId);
			if (secret == null || !secret.equals(query.get("secret"))) {
				return error(40125, "invalid appsecret");
			}
			String openId = grants.remove("code:" + appId + ":" + query.get("code"));
			if (openId == null) {
				return error(40029, "invalid code");
			}
			String refreshToken = newToken();
			grants.put("refresh:" + appId + ":" + refreshToken, openId);
			return tokens(openId, refreshToken);
		}
		case "/sns/oauth2/refresh_token": {
			if (!"refresh_token".equals(query.get("grant_type"))) {
				return error(40002, "invalid grant_type");
			}
			String openId = grants.get("refresh:" + appId + ":" + query.get("refresh_token"));
			return openId == null ? error(40030, "invalid refresh_token") : tokens(openId, query.get("refresh_token"));
		}
		case "/sns/userinfo": {
			String openId = grants.get("access:" + query.get("access_token"));
			if (openId == null) {
				return error(40001, "invalid credential, access_token is invalid");
			}
			if (!openId.equals(query.get("openid"))) {
				return error(40003, "invalid openid");
			}
			String nickname = grants.get("user:" + openId);
			return new JSONObject().put("openid", openId).put("nickname", nickname)
					.put("unionid", "u" + UUID.nameUUIDFromBytes(nickname.getBytes(StandardCharsets.UTF_8)));
		}
		default:
			return error(40066, "invalid url");
		}
	}

	private static JSONObject tokens(String openId, String refreshToken) throws JSONException
	{
		String accessToken = newToken();
		grants.put("access:" + accessToken, openId);
		return new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
				.put("refresh_token", refreshToken).put("openid", openId).put("scope", "snsapi_userinfo");
	}

	private static JSONObject error(int errcode, String errmsg) throws JSONException
	{
		return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
	}
}
