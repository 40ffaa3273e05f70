/*
 * Exposes Android actions to JavaScript in a WebView through its @JavascriptInterface methods.
 * Pages can open the account and subscription screens, close the hosting WebViewActivity, write to
 * the log, start a subscription fetch, and read the stored master user's details as JSON. Person
 * data comes from PersonDAO. CloseRewardView is forwarded to the single listener set by
 * addActionListener.
 */
package com.zalvalor.mobileapp.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.utils.SSOVerifyAccount;
import com.zalvalor.mobileapp.activity.AccountManageActivity;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.MainActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJSObject {

    private final String Tag = "WebViewJSObject";

    /**
     * mContext and m_activity hold the same activity, and intents are started from either one.
     */
    private Context mContext;
    private Activity m_activity;
    private PersonDAO m_person_dao;
    /**
     * Single listener slot: addActionListener replaces any earlier listener, and while none is set
     * CloseRewardView only logs.
     */
    private WebViewJSObjectListener m_action_listener;

    public interface WebViewJSObjectListener {
        public void onCloseRewardViewCalled(String result);
    }

    public WebViewJSObject(Activity activity) {
        m_action_listener = null;
        mContext = activity;
        m_person_dao = new PersonDAO(mContext);
        m_activity = activity;
    }

    @JavascriptInterface
    public void Login(String js) {
        android.util.Log.d(Tag, "Login is called");
        Intent intent = new Intent().setClass(mContext, AddAccountActivity.class);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void Login() {
        android.util.Log.d(Tag, "Login is called");
        Intent intent = new Intent().setClass(mContext, AccountManageActivity.class);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public String GetIp() {
        android.util.Log.d(Tag, "GetIp is called");
        // Returns the server authority string held by JBossInterface.
        return JBossInterface.Authority;
    }

    @JavascriptInterface
    public void Log(String text) {
        android.util.Log.d(Tag, text);
    }

    @JavascriptInterface
    public void Subscribe() {
        // Does nothing unless a person is stored and a master exists.
        if (m_person_dao.getCount() == 0) return;
        PersonDAO.PersonInfo master = m_person_dao.getMaster();
        if (master != null) {
            JBossInterface.getSubscribeTypeAndInfo(mContext, master);
        }
    }

    @JavascriptInterface
    public void GoBackHome() {
        android.util.Log.d(Tag, "GoBackHome is called");
        // Closes the page only when it is hosted by WebViewActivity; in any other activity the
        // call is ignored.
        if (m_activity instanceof WebViewActivity) {
            m_activity.finish();
        }
    }

    /**
     * Returns a JSON string with the platform, user id, both name forms, image URL, and a nested
     * st object holding STInfo and SrvID. It returns an empty string when no person or master is
     * stored or when building the JSON fails.
     */
    @JavascriptInterface
    public String GetUserSTInfo() {
        android.util.Log.d(Tag, "GetUserSTInfo is called");
        String result = "";
        if (m_person_dao.getCount() == 0) return result;
        PersonDAO.PersonInfo master = m_person_dao.getMaster();
        if (master == null) return result;
        try {
            JSONObject person = new JSONObject();
            person.put("platform", JBossInterface.judgePlatform(master.m_user_id));
            person.put("UserID", master.m_user_id);
            person.put("UserNameUtf32", master.m_user_name_base64);
            person.put("UserNameUtf8", master.m_user_name);
            person.put("UserImage", master.m_image_url);

            JSONObject st = new JSONObject();
            st.put("STInfo", master.m_st);
            st.put("SrvID", SSOVerifyAccount.ServerID);
            person.put("st", st);
            result = person.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

    @JavascriptInterface
    public void GoToSubscribePage() {
        android.util.Log.d(Tag, "GoToSubscribePage is called");
        Intent intent = new Intent();
        intent.setClass(m_activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Brings an existing MainActivity to the top with CLEAR_TOP and asks it for tab index 2
        // through the TabIndex extra.
        intent.putExtra("TabIndex", 2);
        m_activity.startActivity(intent);
    }

    @JavascriptInterface
    public void CloseRewardView(String result) {
        android.util.Log.d(Tag, "CloseRewardView is called, result=" + result);
        if (null != m_action_listener) {
            m_action_listener.onCloseRewardViewCalled(result);
        }
    }

    /**
     * Call this before the page can invoke CloseRewardView; otherwise the result is only logged
     * and then dropped.
     */
    public void addActionListener(WebViewJSObjectListener listener) {
        m_action_listener = listener;
    }
}
