/*
 * Shows the "more" menu of five MoreButtons and sends each click to its screen. onResume refreshes
 * two hint texts: whether a gesture lock is saved and the app's version name. onStart attaches a
 * click listener to each button. The password and feedback entries first require a bound account,
 * and the update entry runs a version check in place instead of opening a screen.
 */
package com.zalvalor.mobileapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.ui.MoreButton;
import com.zalvalor.common.utils.SystemUtility;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.ChangePwdActivity;
import com.zalvalor.mobileapp.activity.FeedBackActivity;
import com.zalvalor.mobileapp.activity.StartPwdUpdateInfoActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

public class MoreFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    private PersonDAO m_person_dao;
    private View m_view;

    private MoreButton gesture_button;
    private MoreButton password_button;
    private MoreButton update_button;
    private MoreButton help_button;
    private MoreButton feedback_button;

    private JBossInterface.CheckVersion check_task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DAO is made once per fragment and used by judgeIfShowAddAccountView to count bound
        // accounts.
        m_person_dao = new PersonDAO(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        m_view = inflater.inflate(R.layout.fragment_more, container, false);

        gesture_button = (MoreButton) m_view.findViewById(R.id.more_gesture_button);
        password_button = (MoreButton) m_view.findViewById(R.id.more_password_button);
        update_button = (MoreButton) m_view.findViewById(R.id.more_update_button);
        help_button = (MoreButton) m_view.findViewById(R.id.more_help_button);
        feedback_button = (MoreButton) m_view.findViewById(R.id.more_feedback_button);
        return m_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null value under "lock_key" in the private "lock" preferences means no gesture pattern
        // is saved, and the button shows the "not opened" hint.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lock", Context.MODE_PRIVATE);
        String patternString = sharedPreferences.getString("lock_key", null);
        if (patternString == null) {
            gesture_button.setTipText(getString(R.string.not_opened));
        } else {
            gesture_button.setTipText("");
        }
        String current_version = SystemUtility.getVersionName(getActivity());
        // The version name is shown in brackets, for example "(2.1)".
        update_button.setTipText("("+ current_version + ")");
    }

    @Override
    public void onStart() {
        super.onStart();
        initListeners();
    }

    /**
     * setOnClickListener replaces any listener set by an earlier onStart, so running this on each
     * start leaves one listener per button.
     */
    private void initListeners() {
        gesture_button.setOnClickListener(new MoreButtonListener());
        password_button.setOnClickListener(new MoreButtonListener());
        update_button.setOnClickListener(new MoreButtonListener());
        help_button.setOnClickListener(new MoreButtonListener());
        feedback_button.setOnClickListener(new MoreButtonListener());
    }

    /**
     * One handler for all five buttons, chosen by view id. Each path either fills the intent and
     * leaves jump true, or clears jump so nothing is started.
     */
    class MoreButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean jump = true;
            Intent intent = new Intent();
            // Every screen opened here uses CLEAR_TOP, so an instance of the target activity
            // already in the task is reused and the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            switch (v.getId()) {
                case R.id.more_password_button:
                    // With no bound account the helper has already opened the add-account screen,
                    // so the password screen is not opened.
                    jump = !judgeIfShowAddAccountView();
                    if(jump) {
                        intent.setClass(getActivity(), ChangePwdActivity.class);
                    }
                    break;
                case R.id.more_gesture_button:
                    intent.setClass(getActivity(), StartPwdUpdateInfoActivity.class);
                    break;
                case R.id.more_update_button:
                    jump = false;
                    // A new version check starts only when none has run yet or the last one
                    // reports it is finished, so repeated taps do not run two at once.
                    if(check_task == null || check_task.isIs_finished()) {
                        check_task = new JBossInterface.CheckVersion(MoreFragment.this.getActivity(), true);
                        check_task.execute();
                    }
                    break;
                case R.id.more_help_button:
                    intent.setClass(getActivity(), WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    // The help page is a web page; its address goes to WebViewActivity under the
                    // "url" key.
                    bundle.putString("url", GlobalConfig.web_faq_address);
                    intent.putExtras(bundle);
                    break;
                case R.id.more_feedback_button:
                    jump = !judgeIfShowAddAccountView();
                    if(jump) {
                        intent.setClass(getActivity(), FeedBackActivity.class);
                    }
                    break;
            }
            if(jump) startActivity(intent);
        }
    }

    /**
     * Returns true and sends the user to add an account, with a toast, when no person is stored;
     * returns false and does nothing when at least one exists.
     */
    private boolean judgeIfShowAddAccountView() {
        boolean ret = false;
        if (m_person_dao.getCount()==0){
            SimpleToast.show(getActivity(),getResources().getString(R.string.please_bind_your_account_first));
            startActivity(new Intent().setClass(getActivity(), AddAccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            ret = true;
        }
        return ret;
    }
}
