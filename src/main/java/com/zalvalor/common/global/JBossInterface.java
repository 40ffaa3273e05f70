/*
 * Wraps the app's calls to one remote service authority. Each request is an AsyncTask that builds
 * a query string, fetches it through HttpHelper, parses the JSON reply, and then either writes the
 * results into the local SQLite DAOs or reacts on the UI thread. An account refresh chains
 * getUserBaseInfo into getSubscribeTypeAndInfo and then getSubscribeInfo, so one call starts up to
 * four independent tasks for the same person. Most requests identify the user by id plus a
 * platform number from judgePlatform; signed-in requests also add the server id, the base64 user
 * name and the service ticket. Nonzero server codes are reported back through UploadCrashLog, and
 * CheckVersion drives the update dialogs, the APK download and the installer through a main-thread
 * Handler.
 */
package com.zalvalor.common.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvalor.common.utils.HttpHelper;
import com.zalvalor.common.utils.JSONUtil;
import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.common.utils.SSOVerifyAccount;
import com.zalvalor.common.utils.SystemUtility;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static entry points or static nested tasks, so callers never need an instance;
 * each task object can be executed only once, as AsyncTask requires.
 */
public class JBossInterface {
    public static final String TAG = "JBossInterface";
    /**
     * Every command URL in this class is built on this base, so changing
     * GlobalConfig.JBOSS_AUTHORITY moves all of them together; the constants are fixed when the
     * class loads.
     */
    public static final String Authority = GlobalConfig.JBOSS_AUTHORITY;
    /**
     * Ends with "?" so the caller appends the command and its parameters; AutoLoginTask then
     * appends srv_id, userName and ST with "&".
     */
    public static final String AutoLoginCommond = Authority + "/APPMobileStoreInterface/?";
    /**
     * Already carries the command, so FeedBackTask appends the remaining parameters with "&".
     */
    public static final String FeedBackCommand = Authority + "/APPMobileStoreInterface/?command=FeedBack";

    /**
     * Maps a user id to a platform number purely by range, with exclusive upper bounds. For
     * example, 299999999 gives QF_PLATFORM_ID, while 300000000 and 1299999999 both give
     * YY_PLATFORM_ID, and 1300000000 or more gives TT_PLATFORM_ID; id 0 and negative ids fall in
     * the first range.
     */
    public static int judgePlatform(long id) {
        int platform;
        if (id < 300000000L)
            platform = GlobalConfig.QF_PLATFORM_ID;
        else if (id < 1300000000L)
            platform = GlobalConfig.YY_PLATFORM_ID;
        else
            platform = GlobalConfig.TT_PLATFORM_ID;
        return platform;
    }

    /**
     * Starts a login-info request only when p exists, but always continues on to the subscription
     * refresh, which copes with a null person itself.
     */
    public static void getUserBaseInfo(Context context, PersonDAO.PersonInfo p) {
        if (p != null) {
            int platform = judgePlatform(p.m_user_id);

            // Values are concatenated unencoded: userName is the stored base64 form and ST the
            // stored service ticket. The string is handed to HttpHelper separately from the URL
            // rather than appended to it.
            String param =
                    "command=GetUserLoginInfo&id=" + p.m_user_id
                            + "&platform=" + platform
                            + "&userName=" + p.m_user_name_base64
                            + "&srv_id=" + SSOVerifyAccount.ServerID
                            + "&ST=" + p.m_st;

            // GetUserLoginInfo reads the URL as params[0] and the parameter string as params[1].
            new GetUserLoginInfo(context, p).execute(Authority + "/APPMobileStoreInterface/", param);
        }

        getSubscribeTypeAndInfo(context, p);
    }

    public static void getSubscribeTypeAndInfo(Context context, PersonDAO.PersonInfo p) {
        long id;
        int platform;
        // A null person is replaced by an id-0 placeholder so the type query still runs with id 0,
        // and the QuerySubscribeInfo constructor, which dereferences the person, has an object to
        // read.
        if (p == null) {
            id = 0;
            p = new PersonDAO.PersonInfo(0L, "");
        } else
            id = p.m_user_id;
        platform = judgePlatform(p.m_user_id);
        // params[0] is the complete GET URL and params[1] the user id as text, which
        // QuerySubscribeType parses back with Long.valueOf to key subscription rows; for the
        // placeholder that text is "0".
        new QuerySubscribeType(context).execute(Authority + "/APPMobileStoreInterface/?" +
                "command=QuerySubscribeType&" +
                "id=" + String.valueOf(id) +
                "&platform=" + String.valueOf(platform), String.valueOf(p.m_user_id));

        getSubscribeInfo(context, p);
    }

    /**
     * Both tasks share QuerySubscribeInfo but differ in command and version-key prefix, so each
     * keeps its own incremental version per user.
     */
    public static void getSubscribeInfo(Context context, PersonDAO.PersonInfo p) {
        String command = Authority + "/APPMobileStoreInterface/?command=QuerySubscribe";
        new QuerySubscribeInfo(context, p, command, "sub_version").execute();

        command = Authority + "/APPMobileStoreInterface/?command=QueryPersonMSG";
        new QuerySubscribeInfo(context, p, command, "personalMsg_version").execute();
    }

    /**
     * Incremental fetch: sends the last version saved for this command and user, stores the
     * version the server returns, then inserts the returned messages. There is no onPostExecute
     * override, so the returned string goes unread.
     */
    private static class QuerySubscribeInfo extends AsyncTask<String, Void, String> {
        private Context m_context;
        private String m_command;
        private String m_version_key;
        private PersonDAO.PersonInfo m_person;

        public QuerySubscribeInfo(Context context, PersonDAO.PersonInfo p, String command, String version_key) {
            m_context = context;
            m_person = p;
            // Key is prefix plus user id, e.g. "sub_version" with id 12345 gives
            // "sub_version12345", so switching accounts never reuses another user's version.
            m_version_key = version_key + String.valueOf(m_person.m_user_id);
            // Only id is appended here; version is appended in doInBackground because reading it
            // needs SharedPreferences off the caller's thread.
            m_command = command + "&id=" + String.valueOf(p.m_user_id);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays as the result when the download throws IOException, because that catch block
            // leaves s untouched.
            String s = "Unable to retrieve web page. URL may be invalid.";
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
                // "0" is sent when no version was saved yet for this key, such as on first run or
                // for a newly added user.
                String version = settings.getString(m_version_key, "0");
                // Appends to the field itself, which is one more reason the task object cannot be
                // run twice.
                m_command += "&version=" + version;

                Log.d(TAG, m_command);
                String result = HttpHelper.downloadUrl2String(m_command);
                // A null body leaves the stored version as it was and still ends with an
                // empty-string result.
                if (result != null) {
                    JSONObject object = new JSONObject(result);
                    // The reply must carry content.version; if it is missing, JSONException skips
                    // both the save and the inserts.
                    version = object.getJSONObject("content").getString("version");
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(m_version_key, version);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    editor.commit();
                    insertMessage(m_context, m_person, object);
                }
                s = "";
            } catch (IOException e) {

            } catch (JSONException e) {
                e.printStackTrace();
                s = "JSONException:" + e.getMessage();
            }
            return s;
        }

    }

    /**
     * Turns each entry of content.subscribe into one MessagesInfo row holding the owner id, 0, the
     * entry's subType and its content array serialized back to JSON text. A missing subscribe
     * array throws out of the whole call, while a bad single entry is only logged and the loop
     * moves on. An empty array inserts nothing.
     */
    private static void insertMessage(Context context, PersonDAO.PersonInfo p, JSONObject object) throws JSONException {
        MessagesDAO msg_dao = new MessagesDAO(context);
        JSONArray array = object.getJSONObject("content").getJSONArray("subscribe");
        int count = array.length();
        for (int i = 0; i < count; ++i) {
            try {
                JSONObject tmp = array.getJSONObject(i);
                int msg_type = tmp.getInt("subType");
                JSONArray content = tmp.getJSONArray("content");
                String value = content.toString();
                msg_dao.insert(new MessagesInfo(p.m_user_id, 0, msg_type, value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the list of message types and mirrors it into two tables: the type catalogue, whose
     * rows carry no user id, and the subscription rows for m_user_id.
     */
    public static class QuerySubscribeType extends AsyncTask<String, Void, String> {
        private Context m_context;

        private MessageTypeDAO m_msg_type_dao;
        private SubscribeDAO m_sub_dao;
        private PersonDAO m_person_dao;
        private long m_user_id;

        /**
         * The DAOs are created on the calling thread, but every read and write through them
         * happens later in doInBackground.
         */
        public QuerySubscribeType(Context context) {
            m_context = context;
            m_person_dao = new PersonDAO(m_context);
            m_msg_type_dao = new MessageTypeDAO(m_context);
            m_sub_dao = new SubscribeDAO(m_context);
        }

        @Override
        protected String doInBackground(String... params) {
            String s = "Unable to retrieve web page. URL may be invalid.";
            try {
                String result = HttpHelper.downloadUrl2String(params[0]);
                m_user_id = Long.valueOf(params[1]);
                JSONObject sub_info = new JSONObject(result);
                // Catalogue first, then subscriptions: both walk the same content array, and if
                // the catalogue pass throws, the subscription pass is skipped while rows written
                // before the failing entry remain.
                updateMsgTypeTable(sub_info);
                updateSubTable(sub_info);
                s = "";
            } catch (IOException e) {

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                s = "JSONException:" + e.getMessage();
            }
            return s;
        }

        /**
         * Each entry must have name, imageLink, id and category; a missing key throws
         * JSONException and stops the loop at that entry. Rows are written through replace.
         */
        private void updateMsgTypeTable(JSONObject sub_info) throws JSONException {
            JSONArray array = sub_info.getJSONArray("content");
            int count = array.length();
            for (int i = 0; i < count; ++i) {
                JSONObject tmp = array.getJSONObject(i);
                String name = tmp.getString("name");
                String image = tmp.getString("imageLink");
                int msg_type = tmp.getInt("id");
                int type = tmp.getInt("category");
                MessageTypeDAO.MessageTypeInfo p = new MessageTypeDAO.MessageTypeInfo(name, msg_type, type, image);
                m_msg_type_dao.replace(p);
            }
        }

        /**
         * Decides each type's subscription state for m_user_id. If it is unsubscribed, the row is
         * deleted; otherwise a missing row is inserted, and an existing row is updated with its
         * unread count carried over.
         */
        private void updateSubTable(JSONObject sub_info) throws JSONException {
            JSONArray array = sub_info.getJSONArray("content");
            int count = array.length();
            for (int i = 0; i < count; ++i) {
                JSONObject tmp = array.getJSONObject(i);
                int msg_type = tmp.getInt("id");
                // A missing Is_Subscribed flag counts as false, so such a type is deleted unless
                // its category forces a subscription below.
                boolean is_subed = JSONUtil.getBoolean(tmp, "Is_Subscribed", false);
                int type = tmp.getInt("category");
                // category 0 is always subscribed
                if (type == 0)
                    is_subed = true;
                // Read before deciding, so an existing row's unread count can be copied into the
                // replacement.
                SubscribeDAO.SubscribeInfo now = m_sub_dao.query(msg_type, m_user_id);
                SubscribeDAO.SubscribeInfo info = new SubscribeDAO.SubscribeInfo(msg_type, m_user_id);
                if (!is_subed) {
                    m_sub_dao.delete(msg_type, m_user_id);
                } else {
                    if (now == null) {
                        m_sub_dao.insert(info);
                    } else {
                        // info is a freshly built row; without this copy the update would
                        // overwrite the stored unread count with the constructor's value.
                        info.m_unread_count = now.m_unread_count;
                        m_sub_dao.update(info);
                    }
                }
            }
        }
    }

    /**
     * Fetches profile data for a person, stores the returned image URL, and then on the UI thread
     * maps the outcome code to a toast, a forced re-login or an error report.
     */
    public static class GetUserLoginInfo extends AsyncTask<String, Void, String> {
        private Context m_context;

        private PersonDAO m_person_dao;
        private PersonDAO.PersonInfo m_user;

        public GetUserLoginInfo(Context context, PersonDAO.PersonInfo p) {
            m_context = context;
            m_person_dao = new PersonDAO(m_context);
            m_user = p;
        }

        @Override
        protected String doInBackground(String... params) {
            String s = "Unable to retrieve web page. URL may be invalid.";
            try {
                // Two-argument form: the URL and the parameter string built in getUserBaseInfo
                // travel separately.
                String result = HttpHelper.downloadUrl2String(params[0], params[1]);
                JSONObject user_info = new JSONObject(result);
                int code = user_info.getInt("code");
                if (code == 0) {
                    String user_image = user_info.getJSONObject("content").getJSONObject("baseInfo").getString("UserImage");
                    // The row updated is the one for the userid returned inside
                    // content.billInfo.data, not necessarily m_user's id.
                    long user_id = user_info.getJSONObject("content").getJSONObject("billInfo").getJSONObject("data").getLong("userid");
                    Log.d(TAG, "user_image=" + user_image);
                    Log.d(TAG, "user_id=" + user_id);
                    PersonDAO.PersonInfo p = m_person_dao.getUserInfo(user_id);
                    // Only m_image_url changes; the other fields are written back as getUserInfo
                    // returned them.
                    p.m_image_url = user_image;
                    m_person_dao.update(p);
                    s = "0";
                } else {
                    s = String.valueOf(code);
                }
            } catch (IOException e) {

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                s = "JSONException:" + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only "0" and numeric code strings parse here. The IOException default text and
                // the "JSONException:" text throw NumberFormatException, which is swallowed, so
                // network and parse failures show nothing.
                int code = Integer.valueOf(result);
                // 1102: service ticket expired
                if (code == 1102) {
                    SimpleToast.show(m_context, R.string.st_expired);
                    startAddAccountActivity();
                } else if (code != 0) {
                    new UploadCrashLog(m_context, m_user.m_user_id, judgePlatform(m_user.m_user_id),
                            "{\"action\":\"GetUserLoginInfo\",\"error_code\": " + code + "}").execute();
                    SimpleToast.show(m_context, R.string.unknown_err);
                }
            } catch (NumberFormatException ignored) {

            }
            super.onPostExecute(result);
        }

        /**
         * Deletes the stored person whose ticket was rejected, then opens AddAccountActivity with
         * the old name as the user_name extra. FLAG_ACTIVITY_CLEAR_TOP closes any activities above
         * an existing AddAccountActivity in the task.
         */
        private void startAddAccountActivity() {
            m_person_dao.delete(m_user.m_user_id);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("user_name", m_user.m_user_name);
            intent.putExtras(bundle);
            intent.setClass(m_context, AddAccountActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m_context.startActivity(intent);
        }
    }

    /**
     * Sends free-text feedback on behalf of the master person and closes the calling screen on
     * success.
     */
    public static class FeedBackTask extends AsyncTask<String, Void, String> {
        private Context m_context;

        private PersonDAO m_person_dao;
        private PersonDAO.PersonInfo m_master;
        private String m_content;
        private long m_user_id;

        public FeedBackTask(Context context, String content) {
            m_context = context;
            m_person_dao = new PersonDAO(m_context);
            // The master is read once, on the caller's thread; later account changes do not affect
            // this task.
            m_master = m_person_dao.getMaster();
            m_content = content;
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {
                // With no master, "" is returned, and onPostExecute shows the same HTTP_FAILED
                // toast as for a network failure.
                if (m_master == null)
                    return "";
                else {
                    // The content is URL-encoded as UTF-8 so that spaces, "&" or "=" in the
                    // feedback cannot break the query. The other values are inserted as stored.
                    String command = FeedBackCommand + "&id=" + String.valueOf(m_master.m_user_id) +
                            "&platform=" + String.valueOf(judgePlatform(m_master.m_user_id)) +
                            "&content=" + URLEncoder.encode(m_content, "utf-8") +
                            "&srv_id=" + String.valueOf(GlobalConfig.SSO_LOGIN_SERVER_ID) +
                            "&userName=" + m_master.m_user_name_base64;
                    // The command is logged before the ticket is appended, so ST never reaches the
                    // log.
                    Log.d(TAG, command);
                    command += "&ST=" + m_master.m_st;
                    s = HttpHelper.downloadUrl2String(command);
                    // A null body is returned as null; onPostExecute treats null and "" the same
                    // way.
                    if (s != null) {
                        Log.d(TAG, "Feedback result:" + s);
                    }
                }
            } catch (IOException e) {
                s = "";
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result == null || result.isEmpty()) {
                    SimpleToast.show(m_context, R.string.HTTP_FAILED);
                } else {
                    JSONObject object = new JSONObject(result);
                    int err = object.getInt("code");
                    // On success the context is cast to Activity and finished, so this task must
                    // be constructed with an Activity; any other Context would throw
                    // ClassCastException here.
                    if (err == 0) {
                        SimpleToast.show(m_context, R.string.feedback_success);
                        ((Activity) m_context).finish();
                    } else {
                        // Example: code 7 uploads {"action":"FeedBack","error_code": 7} for the
                        // master's id and platform before the failure toast.
                        new UploadCrashLog(m_context, m_master.m_user_id, judgePlatform(m_master.m_user_id),
                                "{\"action\":\"FeedBack\",\"error_code\": " + err + "}").execute();
                        SimpleToast.show(m_context, R.string.feedback_fail);
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is only logged; the user sees no toast.
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Resends the stored name and ticket of one user to a command URL the caller supplies, and
     * reports the outcome as toasts.
     */
    public static class AutoLoginTask extends AsyncTask<String, Void, String> {
        private Context m_context;

        private PersonDAO m_person_dao;
        private long m_user_id;

        public AutoLoginTask(Context context) {
            m_context = context;
            m_person_dao = new PersonDAO(m_context);
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {
                // params[0] must already hold the command URL with its query started, e.g.
                // AutoLoginCommond plus a command; params[1] is the user id as text.
                m_user_id = Long.valueOf(params[1]);
                PersonDAO.PersonInfo info = m_person_dao.getUserInfo(m_user_id);
                // "empty" is a sentinel string for a user id with no stored account, kept apart
                // from the null that means a network failure.
                if (info == null)
                    s = "empty";
                else {
                    String command =
                            params[0] +
                                    "&srv_id=" + String.valueOf(GlobalConfig.SSO_LOGIN_SERVER_ID) +
                                    "&userName=" + info.m_user_name_base64;
                    Log.d(TAG, command);
                    // The ticket is appended after logging, as in FeedBackTask.
                    command += "&ST=" + info.m_st;
                    s = HttpHelper.downloadUrl2String(command);
                    if (s != null) {
                        Log.d(TAG, "autoloin result:" + s);
                    }
                }
            } catch (IOException e) {
                // null marks the network failure; a null body from the helper ends in the same
                // HTTP_FAILED toast.
                s = null;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // null must be tested first because equals is called on result in the next branch.
                if (result == null) {
                    SimpleToast.show(m_context, R.string.HTTP_FAILED);
                } else if (result.equals("empty")) {
                    SimpleToast.show(m_context, R.string.please_sign_account);
                } else {

                    JSONObject object = new JSONObject(result);
                    int err = object.getInt("code");
                    // msg is read even on success, so a reply without msg throws JSONException and
                    // no toast appears.
                    String err_info = object.getString("msg");
                    if (err == 0) {
                        SimpleToast.show(m_context, R.string.autologin_success);
                    } else {
                        new UploadCrashLog(m_context, m_user_id, judgePlatform(m_user_id),
                                "{\"action\":\"AutoLogin\",\"error_code\": " + err + "}").execute();
                        // Shows the server's own msg text rather than a local string resource.
                        SimpleToast.show(m_context, err_info);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fire-and-forget report of an error code for a user. The other tasks start it whenever the
     * server answers with a nonzero code, and its result is only logged.
     */
    public static class UploadCrashLog extends AsyncTask<String, Void, String> {
        private Context m_context;

        private long m_user_id;
        private String m_content;
        private int m_platform;

        public UploadCrashLog(Context context, long user_id, int platform, String content) {
            m_context = context;
            m_user_id = user_id;
            m_platform = platform;
            m_content = content;
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "Try to upload");
            String s;
            try {
                // Fields are appended with "&", so they extend whatever query the configured base
                // URL already carries. URLEncoder turns the JSON's braces, quotes, colon and space
                // into percent escapes or "+", keeping it a single parameter value.
                String command = GlobalConfig.jboss_upload_crash_log + "&id=" + m_user_id + "&platform=" +
                        m_platform + "&content=" + URLEncoder.encode(m_content, "utf-8");

                Log.d(TAG, command);
                s = HttpHelper.downloadUrl2String(command);
                if (s != null) {
                    Log.d(TAG, "Upload Crash Log result:" + s);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException ends as ""; nothing reads this result.
                s = "";
            }
            return s;
        }
    }

    /**
     * Uploads a caller-built JSON statistics string under command FunctionStatistic; the result is
     * only logged.
     */
    public static class UploadStatistic extends AsyncTask<String, Void, String> {
        private Context m_context;
        private String json;

        public UploadStatistic(Context context, String data) {
            m_context = context;
            json = data;
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {
                String command = GlobalConfig.jboss_upload_statistic;

                // Only data is encoded; the string goes to HttpHelper separately from the URL, as
                // in GetUserLoginInfo.
                String param =
                        "command=FunctionStatistic" + "&data=" + URLEncoder.encode(json, "utf-8");

                Log.d(TAG, command);
                s = HttpHelper.downloadUrl2String(command, param);
                if (s != null) {
                    Log.d(TAG, "UploadStatistic result:" + s);
                }
            } catch (IOException e) {
                s = "";
            }
            return s;
        }
    }

    /**
     * Asks the server for the base URL of the web pages. A usable answer updates both the
     * in-memory GlobalConfig.WEB_AUTHORITY and the stored WebAuthority preference.
     */
    public static class GetWebAuthority extends AsyncTask<String, Void, String> {
        private Context m_context;

        public GetWebAuthority(Context context) {
            m_context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {
                String command = GlobalConfig.jboss_get_web_authority;
                Log.d(TAG, command);
                s = HttpHelper.downloadUrl2String(command);
                if (s != null) {
                    Log.d(TAG, "GetWebAuthority result:" + s);
                    // Only replies beginning with "http", which includes "https", are accepted;
                    // error text or an empty body leaves the previous authority in place.
                    if (s.startsWith("http")) {
                        GlobalConfig.WEB_AUTHORITY = s;
                        PreferenceUtility.saveData(m_context, "WebAuthority", s);
                    }
                }
            } catch (IOException e) {
                s = "";
            }
            return s;
        }
    }

    /**
     * Checks the server's version info once and then acts as a small state machine on the main
     * thread. Background code only posts message codes to mHandler, which shows the matching
     * dialog, starts the APK download and launches the installer when that download completes.
     * from_more_frag selects the interactive mode: the waiting, network-failure, up-to-date and
     * nonzero-code dialogs appear only then, while the force and normal update prompts appear in
     * either mode.
     */
    public static class CheckVersion extends AsyncTask<String, Void, String> {
        /**
         * These values are msg.what codes that mHandler switches on.
         */
        public static final int SHOW_NO_UPDATE_DIALOG = 1;
        public static final int SHOW_NEED_UPDATE_DIALOG = 2;
        public static final int SHOW_FORCE_UPDATE_DIALOG = 3;
        public static final int FAILED_TO_GET_VERSION_INFO = 4;
        public static final int SHOW_WAITING_DIALOG = 5;
        public static final int VERSION_INFO_CODE_ERROR = 6;
        public static final int NEW_VERSION_DOWNLOAD_FINISH = 7;

        private Activity m_activity;
        private boolean from_more_frag;
        /**
         * Reset to false at the start of a check. It becomes true only when the user taps the
         * single button of the up-to-date, failure or error dialog, or declines a normal update.
         * The force path exits the process instead, and accepting an update leaves it false.
         */
        private boolean is_finished;
        private String apk_url;
        private String apk_name;
        private String apk_dir;
        private AlertDialog waiting_dlg;
        private DownloadCompleteReceiver receiver;
        /**
         * Static, so it is shared by every CheckVersion instance. -1 means no download is in
         * flight; any other value blocks a second download and is the id the receiver waits for.
         */
        private static long download_id = -1L;

        public CheckVersion(Activity context, boolean more) {
            m_activity = context;
            from_more_frag = more;
            // registered only when a download starts, and unregistered once it is finished
            receiver = new DownloadCompleteReceiver();
        }

        /**
         * Lets the caller poll whether the user has dismissed the version dialog.
         */
        public boolean isIs_finished() {
            return is_finished;
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            is_finished = false;

            // The folder is created only when external storage is mounted; otherwise apk_dir stays
            // null and is passed on as is.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = "/sdcard/7fgameApp/apk/";
                File file = new File(path);
                if (!file.exists())
                    file.mkdirs();
                // A relative directory for downloadInBackground, while the installer intent and
                // isInApkFolder use the absolute folder path.
                apk_dir = "7fgameApp/apk";
            }
            try {
                String command = GlobalConfig.jboss_check_version;
                Log.d(TAG, command);
                if (from_more_frag) {
                    // Sent from the background thread; mHandler runs on the main looper, so the
                    // dialog is built on the UI thread.
                    Message msg = Message.obtain(mHandler, SHOW_WAITING_DIALOG);
                    msg.sendToTarget();
                }
                // doCheck runs here on the background thread and posts its own dialogs;
                // onPostExecute only covers a failed fetch and a nonzero code.
                s = HttpHelper.downloadUrl2String(command, 5000, 5000);
                if (s != null) {
                    Log.d(TAG, s);
                    // doCheck does not look at code, only at content, so a reply with a nonzero
                    // code that still carries content can still trigger an update prompt.
                    doCheck(s);
                }
            } catch (IOException e) {
                e.printStackTrace();
                s = "";
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The IOException path gives "" and a null body gives null; both count as a failed
                // fetch, reported only in interactive mode.
                if (result == null || result.isEmpty()) {
                    if (from_more_frag) {
                        Message msg = Message.obtain(mHandler, FAILED_TO_GET_VERSION_INFO);
                        msg.sendToTarget();
                    }
                } else {
                    JSONObject object = new JSONObject(result);
                    int err = object.getInt("code");
                    if (err != 0 && from_more_frag) {
                        Message msg = Message.obtain(mHandler, VERSION_INFO_CODE_ERROR);
                        msg.sendToTarget();
                    }
                }
            } catch (JSONException e) {
                // Unlike the other failure dialogs, this one is posted in both modes.
                Message msg = Message.obtain(mHandler, VERSION_INFO_CODE_ERROR);
                msg.sendToTarget();
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        /**
         * Compares the installed version code with two server thresholds. Installed 10 with
         * MINIMUM_VERSION 12 posts the force dialog. Installed 10 with minimum 8 and
         * LATEST_VERSION 11 posts the update dialog. Installed 11 with latest 11 posts the
         * up-to-date dialog, but only in interactive mode. A missing key or a rejected APK_NAME is
         * caught below and posts nothing.
         */
        private void doCheck(String get_json) {
            try {
                JSONObject result_obj = new JSONObject(get_json);
                result_obj = result_obj.getJSONObject("content");
                if (result_obj != null) {
                    int least_version = result_obj.getInt("LATEST_VERSION");
                    int min_version = result_obj.getInt("MINIMUM_VERSION");
                    apk_url = result_obj.getString("DOWNLOAD_ADDRESS");
                    apk_name = result_obj.getString("APK_NAME");
                    // apk_name later builds both the download target and the installer's file
                    // path, so it must resolve inside the APK folder. The rejection reuses
                    // JSONException so that the same catch handles it.
                    if (!isInApkFolder(apk_name))
                        throw new JSONException("APK_NAME");
                    int current_version = SystemUtility.getVersionCode(m_activity);
                    if (current_version < min_version) {
                        Message msg = Message.obtain(mHandler, SHOW_FORCE_UPDATE_DIALOG);
                        msg.sendToTarget();
                    } else if (current_version < least_version) {
                        Message msg = Message.obtain(mHandler, SHOW_NEED_UPDATE_DIALOG);
                        msg.sendToTarget();
                    } else if (from_more_frag) {
                        Message msg = Message.obtain(mHandler, SHOW_NO_UPDATE_DIALOG);
                        msg.sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Resolves the name against the canonical folder and accepts it only if it stays beneath
         * it. "app.apk" passes, while "../app.apk" and an empty or null name fail.
         */
        private static boolean isInApkFolder(String name) {
            if (name == null || name.isEmpty())
                return false;
            try {
                File base = new File("/sdcard/7fgameApp/apk/").getCanonicalFile();
                File target = new File(base, name).getCanonicalFile();
                // The separator is appended so that a sibling such as a folder named apk2 fails
                // the prefix test, and so that "." (which resolves to the folder itself) fails
                // too.
                return target.getPath().startsWith(base.getPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Every message first dismisses the waiting dialog, so it closes as soon as any result or
         * prompt arrives.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (waiting_dlg != null)
                    waiting_dlg.dismiss();
                switch (msg.what) {
                    case SHOW_FORCE_UPDATE_DIALOG:
                        // Forced update: both buttons end the process with System.exit(0), so the
                        // app cannot continue below the minimum version. The download button first
                        // starts the download when none is in flight, but no receiver is
                        // registered on this path, so NEW_VERSION_DOWNLOAD_FINISH is never posted
                        // for it.
                        new AlertDialog.Builder(m_activity).setTitle(R.string.app_name).setMessage(R.string.current_version_is_below_min)
                                .setCancelable(false)
                                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_activity.finish();
                                        System.exit(0);
                                    }
                                }).setNegativeButton(R.string.download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (download_id == -1L)
                                    download_id = HttpHelper.downloadInBackground(m_activity, apk_url, apk_dir, apk_name);
                                m_activity.finish();
                                System.exit(0);
                            }
                        }).show();
                        break;
                    case SHOW_NEED_UPDATE_DIALOG:
                        // Normal update: declining marks the check finished. Accepting registers
                        // the completion receiver before starting the download, so the completion
                        // broadcast arrives while the receiver is listening.
                        new AlertDialog.Builder(m_activity).setTitle(R.string.app_name).setMessage(R.string.current_version_is_not_least)
                                .setCancelable(false)
                                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        is_finished = true;
                                    }
                                }).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The shared id guard means that tapping accept again, or running
                                // another check, starts no second download while one is in flight.
                                if (download_id == -1L) {
                                    m_activity.registerReceiver(receiver,
                                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                    download_id = HttpHelper.downloadInBackground(m_activity, apk_url, apk_dir, apk_name);
                                }
                            }
                        }).show();
                        break;
                    case SHOW_NO_UPDATE_DIALOG:
                        new AlertDialog.Builder(m_activity).setTitle(R.string.app_name).setMessage(R.string.current_version_is_least)
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm_2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        is_finished = true;
                                    }
                                }).show();
                        break;
                    case FAILED_TO_GET_VERSION_INFO:
                        new AlertDialog.Builder(m_activity).setTitle(R.string.app_name).setMessage(R.string.network_is_unavailable)
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm_2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        is_finished = true;
                                    }
                                }).show();
                        break;
                    case VERSION_INFO_CODE_ERROR:
                        new AlertDialog.Builder(m_activity).setTitle(R.string.app_name).setMessage(R.string.something_wrong_with_version_info)
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm_2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        is_finished = true;
                                    }
                                }).show();
                        break;
                    case SHOW_WAITING_DIALOG:
                        // The waiting dialog is kept in waiting_dlg only so that the next message
                        // can dismiss it.
                        waiting_dlg = new AlertDialog.Builder(m_activity).setTitle(R.string.app_name).setMessage(R.string.getting_version_info).show();
                        break;
                    case NEW_VERSION_DOWNLOAD_FINISH:
                        // Reset first so that a later accepted update can start a new download,
                        // then the receiver registered in the accept branch is removed.
                        download_id = -1L;
                        if (receiver != null)
                            m_activity.unregisterReceiver(receiver);
                        Intent intent = new Intent();
                        // 告诉Intent，运行于一个新的Task，而且是我们要跳转的Activity所在的Task
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        // Points the package installer at the downloaded file, built from the
                        // fixed absolute folder and the apk_name that isInApkFolder accepted.
                        intent.setDataAndType(Uri.fromFile(new File("/sdcard/7fgameApp/apk/"+apk_name)),
                                "application/vnd.android.package-archive");
                        m_activity.startActivity(intent);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        /**
         * Reacts only to completion broadcasts whose id equals download_id, so downloads started
         * elsewhere are ignored.
         */
        class DownloadCompleteReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // A broadcast without the id extra yields -1.
                    long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (download_id == downId) {
                        Message msg = Message.obtain(mHandler, NEW_VERSION_DOWNLOAD_FINISH);
                        msg.sendToTarget();
                    }
                }
            }
        }
    }
}
