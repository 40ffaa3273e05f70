/*
 * Shows the personal center: the master user's name and head picture, a dot for unread system
 * messages, and entry buttons to account, news, exchange, QR-code and security screens.
 * onCreateView binds the buttons to this fragment's onClick and creates the DAOs. onStart then
 * reads the master user and sums unread counts from that user's subscriptions. The news, exchange
 * and security entries first require a bound account, as decided by judgeIfShowAddAccountView.
 */
package com.zalvalor.mobileapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.common.ui.ImageTextViewButton;
import com.zalvalor.common.utils.BitmapCache;
import com.zalvalor.mobileapp.Dialog.CheckInDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.AccountManageActivity;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.NewsManageActivity;
import com.zalvalor.mobileapp.activity.QRCodePreActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import java.io.File;
import java.util.List;

/**
 * 个人中心
 */
public class PersonalCenterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "PersonalCenterFragment";
    private View mRootView;
    private TextView m_name_text;
    private NetworkImageView m_head_pic;
    private File cache;
    private PersonDAO m_person_dao;
    private CheckInDialog m_checkin_dialog;
    private SubscribeDAO m_sub_dao;
    private MessageTypeDAO m_msg_type_dao;
    private PersonDAO.PersonInfo m_master;
    /**
     * Static, so every instance shares one queue for as long as the class stays loaded.
     */
    private static RequestQueue queue;
    private ImageLoader imageLoader;
    private ImageView m_news_unread_dot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Volley queue for every instance, made once with the application context. The loader
        // fills the head picture through a BitmapCache.
        if (queue == null)
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "start onCreateView~~~");

        if (container == null) {
            return null;
        }
        mRootView = inflater.inflate(R.layout.fragment_personal_center, container, false);
        ImageTextViewButton scan_btn = (ImageTextViewButton) mRootView.findViewById(R.id.task_button);
        scan_btn.setOnClickListener(this);
        ImageTextViewButton news_btn = (ImageTextViewButton) mRootView.findViewById(R.id.news_btn);
        news_btn.setOnClickListener(this);
        ImageTextViewButton security_center_btn = (ImageTextViewButton) mRootView.findViewById(R.id.security_center_btn);
        security_center_btn.setOnClickListener(this);

        ImageTextViewButton exchange_btn = (ImageTextViewButton) mRootView.findViewById(R.id.exchange_button);
        exchange_btn.setOnClickListener(this);

        m_name_text = (TextView) mRootView.findViewById(R.id.editText1);
        m_name_text.setOnClickListener(this);
        m_news_unread_dot = (ImageView) mRootView.findViewById(R.id.news_unread_dot);

        m_head_pic = (NetworkImageView) mRootView.findViewById(R.id.head_img);
        m_head_pic.setOnClickListener(this);

        m_person_dao = new PersonDAO(getActivity());
        m_sub_dao = new SubscribeDAO(getActivity());
        m_msg_type_dao = new MessageTypeDAO(getActivity());
        // Ensures a "cache" folder exists in external storage; mkdirs also creates any missing
        // parent folders.
        cache = new File(Environment.getExternalStorageDirectory(), "cache");
        if(!cache.exists())
            cache.mkdirs();
        return mRootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The name and picture fall back to defaults both when no person is stored and when none
        // is the master; in both cases m_master ends up null.
        if (m_person_dao.getCount() == 0) {
            m_master = null;
            m_name_text.setText(R.string.undefined_account);
            m_head_pic.setDefaultImageResId(R.drawable.head_image);
        } else {
            m_master = m_person_dao.getMaster();
            if (m_master == null) {
                m_name_text.setText(R.string.undefined_account);
                m_head_pic.setDefaultImageResId(R.drawable.head_image);
            } else {
                m_name_text.setText(m_master.m_user_name);
                // The picture is loaded through the shared queue and the BitmapCache set up in
                // onCreate.
                m_head_pic.setImageUrl(m_master.m_image_url, imageLoader);
            }
        }
        // The dot is updated only when there is a master; otherwise it keeps whatever visibility
        // it already had.
        if (m_master != null) {
            List<SubscribeDAO.SubscribeInfo> sub_info = m_sub_dao.query(m_master.m_user_id);
            int unread_msg_count = 0;
            // Only subscriptions whose message type is a system type add to the count. For
            // example, system subscriptions with 3 and 0 unread plus a news subscription with 5
            // give 3, so the dot is shown.
            for (int i = 0; i < sub_info.size(); i++) {
                SubscribeDAO.SubscribeInfo subInfo = sub_info.get(i);
                MessageTypeDAO.MessageTypeInfo typeInfo = m_msg_type_dao.query(subInfo.m_message_type);
                if(typeInfo.m_type == MessageTypeDAO.MSG_TYPE_SYSTEM){
                    unread_msg_count += subInfo.m_unread_count;
                }
            }
            if (unread_msg_count == 0) {
                m_news_unread_dot.setVisibility(View.GONE);
            } else {
                m_news_unread_dot.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "start onResume~~~");
        super.onResume();
    }

    /**
     * Returns the current list position.
     */
    public int getShownIndex() {
        // Reads the "index" argument that the creator of this fragment placed in its arguments.
        return getArguments().getInt("index");
    }

    public void tryHa(View v)
    {
    }

    @Override
    public void onClick(View v) {
        // The head picture and the name both open account management, and neither requires a bound
        // account.
        if (R.id.head_img == v.getId() || R.id.editText1 == v.getId()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AccountManageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (R.id.news_btn == v.getId()) {
            if (!judgeIfShowAddAccountView()){
                Intent intent = new Intent();
                intent.setClass(getActivity(), NewsManageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (R.id.exchange_button == v.getId()){
            // The click is recorded before the account check, so it is counted even when the user
            // is sent to add an account.
            UserTrackAnalysis.click(getActivity(),"MessageCenter");
            if (!judgeIfShowAddAccountView()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("url",GlobalConfig.web_exchange_address);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if(R.id.task_button == v.getId()){
            // The QR-code screen opens without the account check.
            UserTrackAnalysis.click(getActivity(),"QrCode2");
            Intent intent = new Intent();
            intent.setClass(getActivity(), QRCodePreActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if(R.id.security_center_btn == v.getId()){
            if (!judgeIfShowAddAccountView()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AccountManageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

    }

    /**
     * Returns true after showing a toast and opening the add-account screen when no person is
     * stored; callers then skip their own screen.
     */
    private boolean judgeIfShowAddAccountView() {
        boolean ret = false;
        if (m_person_dao.getCount() == 0) {
            SimpleToast.show(getActivity(), getResources().getString(R.string.please_bind_your_account_first));
            startActivity(new Intent().setClass(getActivity(), AddAccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            ret = true;
        }
        return ret;
    }


    /**
     * Shows a new CheckInDialog on the activity's support fragment manager under the tag
     * "CheckInDialog".
     */
    private void  popupCheckInDialog()
    {
        m_checkin_dialog = new CheckInDialog();
        m_checkin_dialog.show(getActivity().getSupportFragmentManager(), "CheckInDialog");
    }
}
