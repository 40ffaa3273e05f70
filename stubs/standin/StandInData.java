// State shared by the stand-ins for the sign-in and platform servers, which cannot be reached
// here: accounts with their passwords and service tickets, message types, messages with a
// version, the version info, and what the app uploaded. Loaded from data.json; tests may change
// it through the public members.
package standin;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInData {
	// relative to the project root, the working directory of the start and the tests
	public static final String DATA_FILE = "stubs/standin/data.json";

	public static class Account {
		public long m_id;
		public String m_name;
		public String m_password;
		public int m_platform;
		public String m_image;
		public Set<Integer> m_subscribed = new HashSet<Integer>();
		// every service ticket issued to the account and not revoked: each sign-in adds its own
		public final Set<String> m_sts = ConcurrentHashMap.newKeySet();

		// the name as the sign-in server gives it (UserNameUtf32): UTF-32LE bytes in base64
		public String nameBase64() {
			return Base64.getEncoder().encodeToString(m_name.getBytes(Charset.forName("UTF-32LE")));
		}
	}

	public final List<Account> m_accounts = new CopyOnWriteArrayList<Account>();
	// id, name, imageLink, category
	public final List<JSONObject> m_message_types = new CopyOnWriteArrayList<JSONObject>();
	// type, userid (personal messages only), title, summary, from, imageLink, bodyLink,
	// subTime (seconds), version
	public final List<JSONObject> m_messages = new ArrayList<JSONObject>();
	// version of the newest message
	public int m_version = 0;
	// content of the VersionAndroid answer, null to answer with an error status
	public volatile JSONObject m_version_info;
	public volatile int m_version_code = 0;

	// the parameters of each request, in the order they came
	public final List<Map<String, String>> m_feedbacks = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> m_error_logs = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> m_auto_logins = new CopyOnWriteArrayList<Map<String, String>>();
	// the data parameter of each FunctionStatistic
	public final List<String> m_statistics = new CopyOnWriteArrayList<String>();

	public static StandInData load(String path) throws IOException, JSONException {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		StandInData data = new StandInData();
		JSONArray accounts = root.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); ++i) {
			JSONObject a = accounts.getJSONObject(i);
			JSONArray subscribed = a.getJSONArray("subscribed");
			Set<Integer> types = new HashSet<Integer>();
			for (int j = 0; j < subscribed.length(); ++j)
				types.add(subscribed.getInt(j));
			data.addAccount(a.getLong("id"), a.getString("name"), a.getString("password"),
					a.getInt("platform"), a.getString("image"), types);
		}
		JSONArray types = root.getJSONArray("messageTypes");
		for (int i = 0; i < types.length(); ++i)
			data.m_message_types.add(types.getJSONObject(i));
		JSONArray messages = root.getJSONArray("messages");
		for (int i = 0; i < messages.length(); ++i)
			data.addMessage(messages.getJSONObject(i));
		data.m_version_info = root.getJSONObject("version");
		return data;
	}

	public Account addAccount(long id, String name, String password, int platform, String image,
			Set<Integer> subscribed) {
		Account a = new Account();
		a.m_id = id;
		a.m_name = name;
		a.m_password = password;
		a.m_platform = platform;
		a.m_image = image;
		a.m_subscribed.addAll(subscribed);
		m_accounts.add(a);
		return a;
	}

	public Account account(String name, int platform) {
		for (Account a : m_accounts)
			if (a.m_name.equals(name) && a.m_platform == platform)
				return a;
		return null;
	}

	public Account account(long id) {
		for (Account a : m_accounts)
			if (a.m_id == id)
				return a;
		return null;
	}

	public Account accountBySt(String st) {
		for (Account a : m_accounts)
			if (st != null && a.m_sts.contains(st))
				return a;
		return null;
	}

	public JSONObject messageType(int id) {
		for (JSONObject t : m_message_types)
			if (t.optInt("id") == id)
				return t;
		return null;
	}

	// Gives the message the next version, so that it goes to those who ask with an older one.
	public synchronized int addMessage(JSONObject message) throws JSONException {
		message.put("version", ++m_version);
		m_messages.add(message);
		return m_version;
	}
}
