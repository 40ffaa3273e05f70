/*
 * Shows the master account's name and avatar and lists that account's messages. loadData runs from
 * onStart, so the header and list are rebuilt every time the screen becomes visible, not just when
 * it is created.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.ui.RoundImageView2;
import com.zalvalor.common.utils.AsyncLoadImage;
import com.zalvalor.mobileapp.Adapter.TestAdapter;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.List;

public class TestActivity extends Activity{
    private PersonDAO m_person_dao = null;
    private PersonDAO.PersonInfo m_master = null;
    private TextView m_name_text = null;
    private RoundImageView2 m_head_pic = null;
    private ListView m_list_view = null;
    private TestAdapter m_adapter = null;
    private MessagesDAO m_msg_dao = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        findViews();
    }
    private void findViews(){
        m_name_text = (TextView)findViewById(R.id.test_username);
        m_head_pic = (RoundImageView2)findViewById(R.id.test_photo);
        m_list_view = (ListView)findViewById(R.id.test_list);
    }
    @Override
    protected void onStart(){
        super.onStart();
        loadData();
    }
    private void loadData(){
        m_person_dao = new PersonDAO(this);
        // With no stored account, or no master among them, the name falls back to
        // undefined_account and the default head image.
        if(m_person_dao.getCount() != 0){
            m_master = m_person_dao.getMaster();
            if(m_master == null){
                m_name_text.setText(R.string.undefined_account);
                m_head_pic.setImageResource(R.drawable.head_image);
            }else {
                m_name_text.setText(m_master.m_user_name);
                AsyncLoadImage head_pic_load = new AsyncLoadImage(m_head_pic, m_master.m_image_url);
                // The avatar is fetched in the background only when needDownload reports it;
                // otherwise the view is left as it is.
                if (head_pic_load.needDownload()) {
                    head_pic_load.execute();
                }
            }
        } else {
            m_name_text.setText(R.string.undefined_account);
            m_head_pic.setImageResource(R.drawable.head_image);
        }
        // Messages load only for a master account; an empty result leaves the list without an
        // adapter and shows the feedback_fail toast.
        if(m_master != null){
           m_msg_dao = new MessagesDAO(this);
            List<MessagesInfo> list = m_msg_dao.query(1,m_master.m_user_id);
            if(list.size()>0) {
                m_adapter = new TestAdapter(this, R.layout.item_list_test, list);
                m_list_view.setAdapter(m_adapter);
            }else{
                SimpleToast.show(this,R.string.feedback_fail);
            }

        }
    }
}
