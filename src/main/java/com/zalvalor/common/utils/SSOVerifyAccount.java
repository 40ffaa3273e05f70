/*
 * Signs a user in against an SSO service in two steps on a background AsyncTask. First the account
 * and the salted, MD5-hashed password are posted to obtain a TGT and the user's details, then the
 * TGT is exchanged for a service ticket for the configured server ID. Results and errors are
 * written into a UserInfo that is handed to the registered listener on the UI thread. Callers use
 * the shared instance, set a listener, then call verifyUser.
 */
package com.zalvalor.common.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.mobileapp.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSOVerifyAccount {
	public static final int ServerID = GlobalConfig.SSO_LOGIN_SERVER_ID;
	
	private loginListener m_listener = null;

	/**
	 * Holds the outcome of one login: err_code is 0 when both steps succeed, otherwise the
	 * server's code from either step or one of the two local codes for network or JSON failures.
	 */
	public  class UserInfo{
		public long user_id;
		public int image_id;
		public String user_name;
		public String user_name_base64;
		public String base64_st;
		public int err_code;
		public String err_info;
	    public static final int ERROR_UNKOWN = 99999;
	    public static final int ERROR_ILLEGAL_JSON = 99998;
	}
	
	public void verifyUser(Context context, String user_name, final String password, int plat_id) {
		m_context = context;
		m_user_info = new UserInfo();
		// 拼装密文
		String salt_prefix = "SALT_PREFIX_PLACEHOLDER";
		String salt_suffix = "SALT_SUFFIX_PLACEHOLDER";
		String pwd = salt_prefix + password + salt_suffix; //需要将密文在上传前进行md5加密
	
		// 拼接json对象
		JSONObject object = new JSONObject();
		try {
			object.put("businesstype", plat_id);
			object.put("accounttype", 1);
			object.put("account", user_name);
			object.put("pwd", MD5.GetMD5Code(pwd));
			object.put("sourcetype", 3);
			object.put("datatype", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String param = object.toString();
		// The request runs off the UI thread and this method returns before any result, which
		// arrives only through the listener.
		new LoginTask().execute(GlobalConfig.SSO_AUTHORITY +
				"/Auth/AuthByAccount", param);
	}
	

	public static SSOVerifyAccount getInstance() {
		return SingletonHolder.instance;
	}

	
	private static class SingletonHolder {
		private static SSOVerifyAccount instance = new SSOVerifyAccount();
	}
		
	private class LoginTask extends AsyncTask<String, Void, String> {
		// 每个登录任务填写自己那次调用的用户信息，后来的verifyUser不会改动它
		private final UserInfo m_user_info = SSOVerifyAccount.this.m_user_info;
	
		@Override
		protected String doInBackground(String... args) {
	
			 try {
				 // login url and params
				 String tgt_res = HttpHelper.downloadUrl2String(args[0], args[1]);
				 if (null != tgt_res) {
					 JSONObject tgt_info = new JSONObject(tgt_res);
					 // A code of 0 means the account was accepted; any other value is stored with
					 // the server's message and passed to UploadCrashLog, and no ticket is
					 // requested.
					 int error_code = tgt_info.getInt("code");
					 if (0 == error_code) {
						 JSONObject ret_data = tgt_info.getJSONObject("data");
						 // user info
						 JSONArray json_array = ret_data.getJSONArray("UserInfo");
						 // Only the first entry of the UserInfo array is used.
						 JSONObject user_info = json_array.getJSONObject(0);
						 m_user_info.user_id = user_info.getLong("UserId");
						 m_user_info.user_name = user_info.getString("UserNameUtf8");
						 m_user_info.user_name_base64 = user_info.getString("UserNameUtf32");
						 // tgt is ok, then get st
						 String tgt = ret_data.getString("TGT");
						 // GetST runs synchronously on the same background thread and sets
						 // err_code and err_info itself, so after a successful first step the
						 // outcome is left to it.
						 GetST(tgt);
					 } else {
						 m_user_info.err_code = error_code;
						 m_user_info.err_info = tgt_info.getString("message");
						 new JBossInterface.UploadCrashLog(m_context,
								 m_user_info.user_id, JBossInterface.judgePlatform(m_user_info.user_id),
								 "{\"action\":\"Login\",\"error_code\": "+error_code+"}").execute();
					 }
				 }
	
			 } catch (IOException e) {
				 // ERROR undefined
				 m_user_info.err_code = UserInfo.ERROR_UNKOWN;
				 m_user_info.err_info = e.getMessage();
				 e.printStackTrace();
				 // The returned strings go only to onPostExecute, which ignores them; the listener
				 // sees the error only through m_user_info.
				 return "Unable to retrieve web page. URL may be invalid.";
			 } catch (JSONException e) {
				// ERROR RUNTIME
				m_user_info.err_code = UserInfo.ERROR_ILLEGAL_JSON;
				m_user_info.err_info = m_context.getString(R.string.json_err);
				e.printStackTrace();
				return "JSONException:" + e.getMessage();
			}
	
			return "";
		}
	
		// onPostExecute passes the user info to the listener.
		@Override
		protected void onPostExecute(String result) {
			// The listener must be set before the task finishes, since it is called here on the UI
			// thread without a check.
			m_listener.loginCallback(m_user_info);
			super.onPostExecute(result);
		}	    
		
		private void GetST(String tgt) {
			try {
				// get st url and params
				String command = GlobalConfig.SSO_AUTHORITY + "/kdc/GetST";
	
				// 存放参数
				JSONObject object = new JSONObject();
				object.put("SrvID", ServerID);
				// The ticket request identifies the account by the user_name_base64 value saved in
				// the first step, so that step must have succeeded.
				object.put("AccountName", m_user_info.user_name_base64);
				object.put("TGT", tgt);
				String param = object.toString();
				String st_res = HttpHelper.downloadUrl2String(command, param);
					
				JSONObject st_info = new JSONObject(st_res);
				// The presence of an error key, not its value, decides failure; on success
				// err_code is reset to 0 and the ticket is kept in base64_st.
				if (st_info.has("error")) {
					m_user_info.err_code = st_info.getInt("error");
					m_user_info.err_info = st_info.getString("error_info");
				} else {
					m_user_info.base64_st = st_info.getString("STInfo");
					m_user_info.err_code = 0;
					m_user_info.err_info = m_context.getString(R.string.SSO_CLT_SUCCESS);
				}
			} catch (JSONException e) {
				// ERROR RUNTIME
				m_user_info.err_code = UserInfo.ERROR_ILLEGAL_JSON;
				m_user_info.err_info = m_context.getString(R.string.json_err);
				e.printStackTrace();
			} catch (IOException e) {
				// ERROR undefined
				m_user_info.err_code = UserInfo.ERROR_UNKOWN;
				m_user_info.err_info = m_context.getString(R.string.SSO_CLT_UNDEFINED_ERROR_CODE);
				e.printStackTrace();
			}
		}
	}
	
	public void setListener(loginListener listener) {
		m_listener = listener;
	}
	
	public interface loginListener {
		public void loginCallback(UserInfo user_info);
	}
	
	private UserInfo m_user_info;
	private Context m_context;

}
