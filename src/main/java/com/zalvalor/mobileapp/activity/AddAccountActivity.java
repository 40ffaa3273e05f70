/*
 * Collects a username and password, asks for a platform through ChoosePlatformDialog, and checks
 * the credentials with SSOVerifyAccount on a worker thread. The listener callback stores a
 * successful account through PersonDAO, asks for its base info, starts MsgNotifyService, and after
 * 1300 ms opens TabsMainActivity on the account tab. Success or failure, every callback builds a
 * Bundle with "result" and "code" and sends it to MyHandler, which shows it as a toast. The mutex
 * field makes platform choices that arrive while a check is running return at once.
 */
package com.zalvalor.mobileapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.utils.SSOVerifyAccount;
import com.zalvalor.mobileapp.Dialog.ChoosePlatformDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.service.MsgNotifyService;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO.PersonInfo;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

public class AddAccountActivity extends FragmentActivity implements ChoosePlatformDialog.ChoosePlatformListener{

    private static final String TAG = "AddAccountActivity";
    private PersonDAO m_person_dao;
    private SubscribeDAO m_subscribe_dao;
    private MessagesDAO m_messages_dao;
    /**
     * The starting value can be replaced by the "platform_id" extra in onCreate and then by the
     * platform chosen in onChoosePlatform.
     */
    private int m_plat_id = GlobalConfig.YY_PLATFORM_ID;
    /**
     * Built with the no-argument constructor in onCreate, so it is bound to the Looper of the
     * thread that created it. Worker-thread callbacks send their toasts through it.
     */
    MyHandler myHandler;
    private RadioGroup m_plat_type;
    /**
     * 0 means idle and 1 means a check is running. It is set to 1 before the worker starts and
     * back to 0 after verifyUser returns.
     */
    private int mutex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_account);

        myHandler = new MyHandler();

        m_person_dao = new PersonDAO(this);
        m_subscribe_dao = new SubscribeDAO(this);
        m_messages_dao = new MessagesDAO(this);

        // ChangePwdActivity starts this screen with a "user_name" extra, which fills in the
        // username field. A null or empty name leaves the field unchanged.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null) {
            String user_name = bundle.getString("user_name");
            if (user_name != null && !user_name.isEmpty()) {
                EditText user_name_edit = (EditText) findViewById(R.id.username_edit);
                user_name_edit.setText(user_name);
            }
            m_plat_id = bundle.getInt("platform_id", GlobalConfig.YY_PLATFORM_ID);
        }
    }

    public void infoVerify(View v){
        EditText password = (EditText)findViewById(R.id.password_edit);

        EditText user_name = (EditText)findViewById(R.id.username_edit);

        // Both fields must be non-empty before the platform dialog appears. The chosen platform
        // then arrives in onChoosePlatform.
        if(user_name.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
            SimpleToast.show(this, R.string.please_type_in_account_and_pwd);
        }else{
            ChoosePlatformDialog dialog = new ChoosePlatformDialog();
            dialog.show(getSupportFragmentManager(), "ChoosePlatformDialog");
        }
    }

    @Override
    public void onChoosePlatform(int platform_id) {
        final EditText password = (EditText)findViewById(R.id.password_edit);
        final EditText user_name = (EditText)findViewById(R.id.username_edit);

        if (0 != mutex) {
            Log.d(TAG, "thread active");
            return;
        }
        mutex = 1;

        m_plat_id = platform_id;

        new Thread() {
            public void run() {

                Log.d("hahaha", "infoVerify new thread");
                // The listener is set on the shared instance before verifyUser runs, so the result
                // of that call reaches this callback.
                SSOVerifyAccount.getInstance().setListener(new SSOVerifyAccount.loginListener() {
                    @Override
                    public void loginCallback(SSOVerifyAccount.UserInfo user_info) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        // The bundle starts with the server's error text and code. A success whose
                        // insert fails replaces only the text.
                        b.putString("result", user_info.err_info);
                        b.putInt("code", user_info.err_code);

                        if (user_info.err_code == 0) {
                            PersonInfo p = new PersonInfo(user_info.user_id,
                                    user_info.user_name, 1);
                            p.m_st = user_info.base64_st;
                            p.m_user_name_base64 = user_info.user_name_base64;

                            // A negative insert result is shown with the already-logged-in
                            // message, and in that case no navigation or service start happens.
                            if (m_person_dao.insert(p) < 0) {
                                b.putString("result", getString(R.string.SSO_CLT_ACCOUNT_LOGGED_IN));
                            } else {


                                JBossInterface.getUserBaseInfo(AddAccountActivity.this, p);

                                //在添加账号后开启MsgNotify service
                                startService(new Intent(AddAccountActivity.this, MsgNotifyService.class));
                                // A second thread waits 1300 ms, opens TabsMainActivity with
                                // CLEAR_TOP and TargetPage set to the account radio button id, and
                                // then finishes this activity.
                                new Thread() {
                                    public void run() {
                                        try {
                                            sleep(1300);
                                            Intent intent = new Intent(AddAccountActivity.this, TabsMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("TargetPage", R.id.account_radio_button);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            AddAccountActivity.this.finish();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }.start();
                            }
                        }
                        // Runs on every callback path, so the toast also appears on success.
                        msg.setData(b);
                        myHandler.sendMessage(msg);
                    }
                });

                SSOVerifyAccount.getInstance().verifyUser(
                        AddAccountActivity.this,
                        user_name.getText().toString(),
                        password.getText().toString(),
                        m_plat_id);

                mutex = 0;
            }
        }.start();
    }

    class MyHandler extends Handler {
        public MyHandler() {
        }

        /**
         * Lets a caller choose the Looper; only the no-argument form is used here.
         */
        public MyHandler(Looper L) {
            super(L);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b = msg.getData();
            Log.d("Haha", b.toString());

            // On the wrong-password code, the server text is replaced with a local string; any
            // other code shows "result" as it came.
            String info = b.getString("result");
            // SSO error code for a wrong password
            if(b.getInt("code") == -2147483643){
                info = getString(R.string.wrong_password);
            }
            SimpleToast.show(AddAccountActivity.this, info);
        }
    }

}
