/*
 * Shows which account is master and its platform, and changes that account's password on the
 * server. onClick checks the new password locally, encrypts the old and new passwords with AES
 * into fields, and then starts the ChangePwd task. That task reads those fields in doInBackground,
 * so they must be set before execute. It sends an UpdatePWD request and turns the JSON "code" into
 * a toast. On success, the stored master account is deleted, and after two seconds
 * AddAccountActivity opens with the username filled in, so the user logs in again with the new
 * password.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.utils.AES;
import com.zalvalor.common.utils.HttpHelper;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO.PersonInfo;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ChangePwdActivity";

    private PersonDAO m_person_dao;
    private SubscribeDAO m_subscribe_dao;
    private MessagesDAO m_messages_dao;

    private TextView name_view;
    private TextView type_view;
    private Button change_pwd_btn;

    /**
     * One AES instance encrypts both passwords, and the string it returns goes straight into the
     * request URL.
     */
    private AES encry_machine = new AES();
    /**
     * Written on the UI thread in onClick just before execute, and read by the task's background
     * thread.
     */
    private String encrypted_old_pwd;
    private String encrypted_new_pwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pwd);
        name_view = (TextView)findViewById(R.id.account_text);
        type_view = (TextView)findViewById(R.id.account_type_text);
        m_person_dao = new PersonDAO(this);
        m_subscribe_dao = new SubscribeDAO(this);
        m_messages_dao = new MessagesDAO(this);

        change_pwd_btn = (Button)findViewById(R.id.change_pwd_btn);
        change_pwd_btn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // With no master account, both labels keep their layout text.
        if(m_person_dao.getMaster() != null){
            name_view.setText(getString(R.string.account) + ": " + m_person_dao.getMaster().m_user_name);
            // The platform comes from the user id. Any id other than the two compared values gets
            // the platform_11 label.
            int account_type = JBossInterface.judgePlatform(m_person_dao.getMaster().m_user_id);
            String type_name = getString(R.string.platform_11);
            if(account_type== GlobalConfig.QF_PLATFORM_ID){
                type_name = getString(R.string.platform_qf);
            }else if(account_type== GlobalConfig.TT_PLATFORM_ID){
                type_name = getString(R.string.platform_sg2);
            }
            type_view.setText(getString(R.string.type)+": "+type_name);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.change_pwd_btn:
                EditText old_pwd_edit = (EditText) findViewById(R.id.old_pwd_edit);
                EditText new_pwd_edit = (EditText) findViewById(R.id.new_pwd_edit);
                EditText new_pwd_repeat_edit = (EditText) findViewById(R.id.new_pwd_repeat_edit);
                String new_pwd = new_pwd_edit.getText().toString();
                String new_pwd_repeat = new_pwd_repeat_edit.getText().toString();
                // Only the new password and its repeat are checked locally; the old password is
                // checked by the server.
                if (verifyPassword(new_pwd, new_pwd_repeat)) {
                    encrypted_old_pwd = encry_machine.encrypt(old_pwd_edit.getText().toString().getBytes());
                    encrypted_new_pwd = encry_machine.encrypt(new_pwd.getBytes());
                    new ChangePwd(this).execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false. "abc12" fails
     * on length (5 is below 6), "abcdefg" fails as all letters, "1234567" fails as all digits, and
     * "abc123" passes. The allowed length is 6 to 15 characters.
     */
    private boolean verifyPassword(String new_pwd, String new_pwd_repeat){

        if (!new_pwd.equals(new_pwd_repeat)) {
           SimpleToast.show(getApplicationContext(), R.string.password_not_same);
        } else if (new_pwd.length() < 6 || new_pwd.length() > 15) {
            SimpleToast.show(getApplicationContext(), R.string.password_length_not_satisfy);
        } else if (new_pwd.matches("[a-zA-Z]*")) {
            SimpleToast.show(getApplicationContext(), R.string.password_cant_be_all_letters);
        } else if (new_pwd.matches("[0-9]*")) {
            SimpleToast.show(getApplicationContext(), R.string.password_cant_be_all_numbers);
        } else{
            return true;
        }
        return false;
    }

    public class ChangePwd extends AsyncTask<String, Void, String> {

        private long m_user_id;
        private Context m_context;
        private MessagesDAO m_msg_dao;
        private PersonDAO m_person_dao;

        /**
         * Opens its own PersonDAO on the given context to find the master account in the
         * background.
         */
        public ChangePwd(Context context) {
            m_context = context;
            m_person_dao = new PersonDAO(m_context);
        }

        @Override
        protected String doInBackground(String... params) {
            String s = null;
            try {
                PersonInfo master = m_person_dao.getMaster();
                // Needs a stored master account. Its user id gives both UserId and the platform
                // value, and the passwords go in already encrypted.
                String commond = JBossInterface.Authority + "/APPMobileStoreInterface/?command=UpdatePWD"
                        +"&platform="+JBossInterface.judgePlatform(master.m_user_id)
                        +"&UserId="+  master.m_user_id
                        +"&OldPwd="+ encrypted_old_pwd
                        +"&NewPwd="+ encrypted_new_pwd;
                // On IOException, s stays null, and onPostExecute shows the network-unavailable
                // toast.
                s =  HttpHelper.downloadUrl2String(commond);
            } catch (IOException e) {
                e.getMessage();
                Log.d(TAG, e.getMessage());
            }

            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null or empty body means the network message. A body that is not JSON, or that
                // has no "code", lands in the catch and shows failed_to_set.
                if (result != null && !result.isEmpty()) {
                    JSONObject info = new JSONObject(result);
                    // Code 0 means success and 1705 means the old password was wrong; any other
                    // value shows failed_to_set.
                    if(info.getInt("code") == 0){
                        SimpleToast.show(ChangePwdActivity.this, R.string.gesture_startpasswd_passwd_match);
                        startAddAccountActivity();
                    }else if(info.getInt("code") == 1705 ){
                        SimpleToast.show(ChangePwdActivity.this, R.string.wrong_old_password);
                    }else {
                        SimpleToast.show(ChangePwdActivity.this, R.string.failed_to_set);
                    }
                } else {
                    SimpleToast.show(ChangePwdActivity.this, R.string.network_is_unavailable);
                }
            }catch(JSONException e){
                e.printStackTrace();
                SimpleToast.show(ChangePwdActivity.this, R.string.failed_to_set);
            }
        }

        /**
         * Deletes the master row, waits 2000 ms, then opens AddAccountActivity with CLEAR_TOP and
         * the old username in "user_name", which that activity uses to fill its username field. It
         * then finishes this screen.
         */
        private void startAddAccountActivity(){
            new Thread(){
                public void run() {
                    try {
                        PersonInfo master = m_person_dao.getMaster();
                        m_person_dao.delete(master.m_user_id);
                        sleep(2000);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("user_name", master.m_user_name);
                        intent.putExtras(bundle);
                        intent.setClass(ChangePwdActivity.this, AddAccountActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        ChangePwdActivity.this.finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }.start();
        }


    }
}
