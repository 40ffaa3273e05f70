// Stand-in for the platform server, which cannot be reached here, for running and testing the app.
// /APPMobileStoreInterface/?command=... (parameters in the query string or a form body) answers
// from the shared StandInData as JBossInterface, ChangePwdActivity and QRCodeActivity read it, and
// GET /Web/... serves the web pages and images the app loads. Links in the data that do not start
// with http are taken as relative to the web base.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.zalvalor.common.utils.AES;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformStandIn extends HttpStandIn {
	public static final int DEFAULT_PORT = 18802;
	public static final int ST_EXPIRED = 1102;
	public static final int WRONG_OLD_PASSWORD = 1705;
	public static final int NO_SUCH_ACCOUNT = 1704;

	// a 1x1 PNG, for every image under the web base
	private static final byte[] IMAGE = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	private final String m_web_base;

	public PlatformStandIn(StandInData data, int port) throws IOException {
		super(data, port);
		m_web_base = "http://127.0.0.1:" + getPort() + "/Web/";
		handle("/APPMobileStoreInterface/", new Handler() {
			@Override
			public void handle(HttpExchange exchange) throws Exception {
				command(exchange, params(exchange));
			}
		});
		handle("/Web/", new Handler() {
			@Override
			public void handle(HttpExchange exchange) throws Exception {
				page(exchange);
			}
		});
		m_server.start();
	}

	public String getWebBase() {
		return m_web_base;
	}

	private void command(HttpExchange exchange, Map<String, String> p) throws Exception {
		String command = String.valueOf(p.get("command"));
		if (command.equals("GetDomainName")) {
			answer(exchange, 200, "text/plain", m_web_base);
			return;
		}
		if (command.equals("VersionAndroid") && m_data.m_version_info == null) {
			answer(exchange, 404, "text/plain", "no version info");
			return;
		}
		JSONObject result;
		switch (command) {
			case "GetUserLoginInfo":
				result = getUserLoginInfo(p);
				break;
			case "QuerySubscribeType":
				result = querySubscribeType(p);
				break;
			case "QuerySubscribe":
				result = queryMessages(p, false);
				break;
			case "QueryPersonMSG":
				result = queryMessages(p, true);
				break;
			case "FeedBack":
				if (!stValid(p, "id"))
					result = code(ST_EXPIRED, "service ticket expired");
				else {
					m_data.m_feedbacks.add(p);
					result = code(0, "success");
				}
				break;
			case "ADDERRORLOG":
				m_data.m_error_logs.add(p);
				result = code(0, "success");
				break;
			case "FunctionStatistic":
				m_data.m_statistics.add(p.get("data"));
				result = code(0, "success");
				break;
			case "UpdatePWD":
				result = updatePwd(p);
				break;
			case "AutoLogin":
				if (!stValid(p, "userName"))
					result = code(ST_EXPIRED, "service ticket expired");
				else {
					m_data.m_auto_logins.add(p);
					result = code(0, "success");
				}
				break;
			case "VersionAndroid":
				result = code(m_data.m_version_code, "").put("content", resolve(m_data.m_version_info, "DOWNLOAD_ADDRESS"));
				break;
			default:
				result = code(-1, "unknown command");
		}
		answer(exchange, 200, "application/json", result.toString());
	}

	private static JSONObject code(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	// the ST is one issued to the account that the parameter key ("id" or "userName") names
	private boolean stValid(Map<String, String> p, String key) {
		StandInData.Account a = m_data.accountBySt(p.get("ST"));
		if (a == null)
			return false;
		return (key.equals("id") ? String.valueOf(a.m_id) : a.nameBase64()).equals(p.get(key));
	}

	private JSONObject getUserLoginInfo(Map<String, String> p) throws JSONException {
		if (!stValid(p, "id"))
			return code(ST_EXPIRED, "service ticket expired");
		StandInData.Account a = m_data.account(Long.parseLong(p.get("id")));
		JSONObject content = new JSONObject()
				.put("baseInfo", new JSONObject().put("UserImage", link(a.m_image)))
				.put("billInfo", new JSONObject().put("data", new JSONObject().put("userid", a.m_id)));
		return code(0, "success").put("content", content);
	}

	private JSONObject querySubscribeType(Map<String, String> p) throws JSONException {
		StandInData.Account a = m_data.account(Long.parseLong(p.get("id")));
		JSONArray content = new JSONArray();
		for (JSONObject t : m_data.m_message_types) {
			int category = t.getInt("category");
			content.put(new JSONObject()
					.put("id", t.getInt("id"))
					.put("name", t.getString("name"))
					.put("imageLink", link(t.getString("imageLink")))
					.put("category", category)
					.put("Is_Subscribed", receives(a, t.getInt("id"))));
		}
		return code(0, "success").put("content", content);
	}

	// Messages newer than the version asked: QueryPersonMSG gives those sent to the user (none
	// for user 0), QuerySubscribe the others whose type the user receives (category 1 only when
	// subscribed). The app keeps a message only for a type QuerySubscribeType reported subscribed.
	private JSONObject queryMessages(Map<String, String> p, boolean personal) throws JSONException {
		long id = Long.parseLong(p.get("id"));
		String version = p.get("version");
		int since = version == null || version.isEmpty() ? 0 : Integer.parseInt(version);
		StandInData.Account a = m_data.account(id);
		JSONArray subscribe = new JSONArray();
		int newest;
		synchronized (m_data) {
			newest = m_data.m_version;
			for (JSONObject m : m_data.m_messages) {
				if (m.getInt("version") <= since)
					continue;
				int type = m.getInt("type");
				long to = m.optLong("userid", 0);
				if (personal ? to == 0 || to != id : to != 0 || !receives(a, type))
					continue;
				JSONObject message = new JSONObject()
						.put("title", m.getString("title"))
						.put("summary", m.getString("summary"))
						.put("from", m.optString("from"))
						.put("imageLink", link(m.getString("imageLink")))
						.put("bodyLink", link(m.getString("bodyLink")))
						.put("subTime", m.getLong("subTime"));
				subscribe.put(new JSONObject().put("subType", type).put("content", new JSONArray().put(message)));
			}
		}
		JSONObject content = new JSONObject().put("version", String.valueOf(newest)).put("subscribe", subscribe);
		return code(0, "success").put("content", content);
	}

	// what QuerySubscribeType reports as Is_Subscribed: every type but category 1, which the user chooses
	private boolean receives(StandInData.Account a, int type) {
		JSONObject t = m_data.messageType(type);
		if (t == null)
			return false;
		return t.optInt("category") != 1 || (a != null && a.m_subscribed.contains(type));
	}

	private JSONObject updatePwd(Map<String, String> p) throws Exception {
		StandInData.Account a = m_data.account(Long.parseLong(p.get("UserId")));
		if (a == null)
			return code(NO_SUCH_ACCOUNT, "account does not exist");
		if (!a.m_password.equals(decrypt(p.get("OldPwd"))))
			return code(WRONG_OLD_PASSWORD, "wrong old password");
		a.m_password = decrypt(p.get("NewPwd"));
		return code(0, "success");
	}

	// hex text encrypted with the app's AES key
	private static String decrypt(String hex) throws Exception {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; ++i)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance(AES.TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES.KEY, "AES"));
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}

	private String link(String link) {
		return link.isEmpty() || link.startsWith("http") ? link : m_web_base + link;
	}

	private JSONObject resolve(JSONObject object, String key) throws JSONException {
		return new JSONObject(object.toString()).put(key, link(object.getString(key)));
	}

	// a minimal page for any .html under the web base, a tiny image for any .png or .jpg or any name under img/
	private void page(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/Web/".length());
		if (name.endsWith(".html")) {
			String title = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			answer(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
					+ title + "</title></head><body><h1>" + title + "</h1></body></html>\n");
		} else if (name.endsWith(".png") || name.endsWith(".jpg") || name.startsWith("img/")) {
			answer(exchange, 200, "image/png", IMAGE);
		} else {
			answer(exchange, 404, "text/plain", "not found");
		}
	}
}
