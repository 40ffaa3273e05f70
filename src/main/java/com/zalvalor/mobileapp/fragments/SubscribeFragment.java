/*
 * Lists the subscription message types of the master account, with each type's latest message
 * title, time and unread count. onCreateView creates the DAOs, adapter and button handler, onStart
 * rebuilds the shared list model from SQLite and notifies the adapter, and onResume, which follows
 * onStart, shows either the list or a tip depending on whether the model is empty. Tapping a row
 * clears that type's unread count and opens SubscribelListActivity. The subscribe button opens the
 * web subscription page, or AddAccountActivity when no account is bound.
 */
package com.zalvalor.mobileapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.mobileapp.Adapter.SubscriptionListAdapter;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.Data.MessagesParser;
import com.zalvalor.mobileapp.Data.SubscriptionListDataStruct;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.SubscribelListActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubscribeFragment extends Fragment{
	private final String TAG = this.getClass().getSimpleName();
	private MessagesDAO m_msg_dao;
	private SubscribeDAO m_sub_dao;
	private MessageTypeDAO m_msg_type_dao;
	private PersonDAO m_person_dao;
	private SubscriptionListAdapter m_adapter;
	private List<SubscriptionListDataStruct> m_list_model;
	private ListView mcontentList;
	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(TAG,"start onCreateView~~~");
		m_sub_dao = new SubscribeDAO(getActivity());
		m_person_dao = new PersonDAO(getActivity());
		m_msg_type_dao = new MessageTypeDAO(getActivity());
		m_msg_dao = new MessagesDAO(getActivity());
		mRootView = inflater.inflate(R.layout.fragment_news, container, false);
		setList();
		setButton();
		
		return mRootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.d(TAG, "start onStart~~~");
		// Reloading here means returning from a row's detail screen shows its cleared unread
		// count, and onResume then sees the fresh list.
		getData();//change the data
        m_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		final View content_view = mRootView.findViewById(R.id.content);
		View tip_view = mRootView.findViewById(R.id.tip);
		// An empty model, such as when no account or master exists, shows the tip view instead of
		// the list.
		if(m_list_model.size()>0){
			content_view.setVisibility(View.VISIBLE);
			tip_view.setVisibility(View.GONE);
		}else{
			content_view.setVisibility(View.GONE);
			tip_view.setVisibility(View.VISIBLE);
		}
	}
	
	private void setButton(){
		Button subscribe_button = (Button)mRootView.findViewById(R.id.subscribe_button);
		subscribe_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check has already started AddAccountActivity when it returns true, so only
				// one activity is launched per click.
				if(!judgeIfShowAddAccountView()){
					Intent mini_intent = new Intent().setClass(getActivity(), WebViewActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle=new Bundle();
					bundle.putString("url", GlobalConfig.web_subscribe_address);
					mini_intent.putExtras(bundle);
					startActivity(mini_intent);
				}
			}
		});
	}
	
	/**
	 * Returns true when no person is stored, after showing a toast and opening AddAccountActivity
	 * as side effects.
	 */
	private boolean judgeIfShowAddAccountView(){
		boolean show_or_not = false;
		if(m_person_dao.getCount() == 0){
			SimpleToast.show(getActivity(), R.string.please_bind_your_account_first);
			Intent mini_intent = new Intent().setClass(getActivity(), AddAccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(mini_intent);
			show_or_not = true;
		}
		return show_or_not;
	}
	
	private void setList(){
		// The adapter keeps this same list instance; getData clears and refills it in place, so
		// notifyDataSetChanged is enough to redraw.
		m_list_model= new ArrayList<SubscriptionListDataStruct>();
		m_adapter = new SubscriptionListAdapter(
				getActivity(),
				R.layout.item_list_subscribe, m_list_model);
		mcontentList = (ListView)mRootView.findViewById(R.id.news_list_view);
		mcontentList.setAdapter(m_adapter);
		mcontentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView list_view = (ListView)parent;
				SubscriptionListDataStruct data = (SubscriptionListDataStruct)list_view.getItemAtPosition(position);
				// The unread count is cleared in the database before opening; the row itself
				// updates on the next onStart.
				m_sub_dao.clearMasterUnreadCount(data.m_msg_type);
				Intent intent = new Intent();
				intent.setClass(getActivity(), SubscribelListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("title",data.m_title);
				// SubscribelListActivity receives the row's title and message type as the "title"
				// and "MsgType" extras.
				bundle.putInt("MsgType",data.m_msg_type);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}
	
	private void getData(){
		// The model is cleared first, so each early return leaves an empty list and the tip view.
		m_list_model.clear();
		if(m_person_dao.getCount() == 0){
			return;
		}
		PersonDAO.PersonInfo master = m_person_dao.getMaster();
		if(master == null)
			return;
		// One row candidate per subscription stored for the master user.
		List<SubscribeDAO.SubscribeInfo> sub_info = m_sub_dao.query(master.m_user_id);
		Iterator<SubscribeDAO.SubscribeInfo> itr = sub_info.iterator();
		while(itr.hasNext()){
			SubscribeDAO.SubscribeInfo now = itr.next();
			MessageTypeDAO.MessageTypeInfo msg_type_info = m_msg_type_dao.query(now.m_message_type);
			List<MessagesInfo> msgs = m_msg_dao.query(now.m_message_type, master.m_user_id);
			String value = "";
			// The last message returned by the query is taken as the latest; value stays empty
			// when there are none.
			if(msgs != null && msgs.size()>0)
				value = msgs.get(msgs.size()-1).m_value;
			List<MessagesParser.MessageDetail> details = MessagesParser.parseMessagesValue(value);
			String last_content = "";
			long last_time = 0;
			// The first parsed detail supplies the preview title and time; with null details the
			// row shows empty content and time 0.
			if(details != null){
				last_content = details.get(0).m_title;
				last_time = details.get(0).m_time;
			}
			// Only known types of kind MSG_TYPE_SUBSCRIBE become rows; unknown types (null info)
			// and other kinds are skipped, although their messages were already queried.
			if(msg_type_info!=null&&msg_type_info.m_type == MessageTypeDAO.MSG_TYPE_SUBSCRIBE){
				SubscriptionListDataStruct info = new SubscriptionListDataStruct(msg_type_info.m_name, msg_type_info.m_image_url, "");
				info.m_msg_type = now.m_message_type;
				info.m_last_msg_content = last_content;
				info.m_unread_count = now.m_unread_count;
				info.m_time = last_time;
				m_list_model.add(info);
			}
		}

	}

	
	
}
