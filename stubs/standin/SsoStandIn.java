// Stand-in for the sign-in (SSO) server, which cannot be reached here, for running and testing the
// app. POST /Auth/AuthByAccount checks an account's salted MD5 password and issues a ticket-granting
// ticket (TGT); POST /kdc/GetST exchanges a TGT for a new service ticket (ST), added to the
// account's tickets so that the platform stand-in can check it. Bodies and answers are the JSON of
// SSOVerifyAccount.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoStandIn extends HttpStandIn {
	public static final int DEFAULT_PORT = 18801;
	public static final String SALT_PREFIX = "SALT_PREFIX_PLACEHOLDER";
	public static final String SALT_SUFFIX = "SALT_SUFFIX_PLACEHOLDER";
	public static final int WRONG_PASSWORD = -2147483643;
	public static final int NO_SUCH_ACCOUNT = -2147483644;
	public static final int BAD_TGT = -2147483642;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, StandInData.Account> m_tgts = new ConcurrentHashMap<String, StandInData.Account>();

	public SsoStandIn(StandInData data, int port) throws IOException {
		super(data, port);
		handle("/Auth/AuthByAccount", new Handler() {
			@Override
			public void handle(HttpExchange exchange) throws Exception {
				answer(exchange, 200, "application/json", authByAccount(new JSONObject(body(exchange))).toString());
			}
		});
		handle("/kdc/GetST", new Handler() {
			@Override
			public void handle(HttpExchange exchange) throws Exception {
				answer(exchange, 200, "application/json", getST(new JSONObject(body(exchange))).toString());
			}
		});
		m_server.start();
	}

	private JSONObject authByAccount(JSONObject request) throws JSONException {
		StandInData.Account a = m_data.account(request.getString("account"), request.getInt("businesstype"));
		if (a == null)
			return new JSONObject().put("code", NO_SUCH_ACCOUNT).put("message", "account does not exist");
		if (!md5(SALT_PREFIX + a.m_password + SALT_SUFFIX).equalsIgnoreCase(request.getString("pwd")))
			return new JSONObject().put("code", WRONG_PASSWORD).put("message", "wrong password");
		String tgt = newTicket();
		m_tgts.put(tgt, a);
		JSONObject user = new JSONObject()
				.put("UserId", a.m_id)
				.put("UserNameUtf8", a.m_name)
				.put("UserNameUtf32", a.nameBase64());
		JSONObject data = new JSONObject().put("TGT", tgt).put("UserInfo", new JSONArray().put(user));
		return new JSONObject().put("code", 0).put("message", "success").put("data", data);
	}

	private JSONObject getST(JSONObject request) throws JSONException {
		StandInData.Account a = m_tgts.get(request.getString("TGT"));
		if (a == null || !a.nameBase64().equals(request.getString("AccountName")))
			return new JSONObject().put("error", BAD_TGT).put("error_info", "invalid TGT");
		String st = newTicket();
		a.m_sts.add(st);
		return new JSONObject().put("STInfo", st);
	}

	// base64 without the characters that the app's unencoded query strings would spoil
	private static String newTicket() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : hash)
				builder.append(String.format("%02x", b & 0xff));
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
