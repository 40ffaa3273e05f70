/*
 * Lists the current master user's message subscriptions and opens a detail list when one is
 * tapped. onCreate builds the DAOs and binds the adapter to an empty model list, and onStart
 * refills that list from the database on every start, so fresh unread counts appear when the user
 * returns from the detail screen. Only subscriptions whose message type is MSG_TYPE_SYSTEM are
 * shown. A tap zeroes that subscription's unread count in the database before launching
 * NewsDetailListActivity with the row's title and message type.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.mobileapp.Adapter.NewsManageListAdapter;
import com.zalvalor.mobileapp.Data.SubscriptionListDataStruct;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewsManageActivity extends Activity {

	private PersonDAO             				       m_person_dao;       
	/**
	 * Re-read from PersonDAO in each onStart and used by the click listener to find the tapped
	 * subscription.
	 */
	private PersonDAO.PersonInfo  				       m_master;
	private SubscribeDAO          				       m_sub_dao;
	private MessageTypeDAO        				       m_message_type_dao;
	private NewsManageListAdapter 				       m_adapter;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<SubscriptionListDataStruct>      m_list_model;

    private ListView mcontentList;          

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_news_manage); 
                
    	m_message_type_dao = new MessageTypeDAO(this);
    	m_sub_dao          = new SubscribeDAO  (this);
    	m_person_dao       = new PersonDAO     (this);
    	
    	setupListView();    
    	
		UserTrackAnalysis.click(this,"MessageCenter");
    }

	private void setupListView()
	{
	    // The list starts empty here and is filled only in onStart, which runs after onCreate.
	    m_list_model = new ArrayList<SubscriptionListDataStruct>();
	    m_adapter = new NewsManageListAdapter(this,
	        R.layout.item_list_news_mgr, m_list_model);
	    mcontentList = (ListView)findViewById(R.id.news_mgr_list_view);
	    mcontentList.setAdapter(m_adapter);
			
		mcontentList.setOnItemClickListener(new AdapterView.OnItemClickListener (){ 

			@Override
			public void onItemClick(
				AdapterView<?> parent, final View view, //listview
				int position, long id) {                    //Item

			    ListView list_view = (ListView) parent;           			    
        		SubscriptionListDataStruct data = 
        			(SubscriptionListDataStruct)list_view.getItemAtPosition(position);
        		
        		//change unread count
        		SubscribeDAO.SubscribeInfo subs_info = 
        			m_sub_dao.query(data.m_msg_type, m_master.m_user_id);
        		// Zeroing the count before leaving means the onStart reload shows this row with no
        		// unread messages on return.
        		subs_info.m_unread_count = 0;
        		m_sub_dao.update(subs_info);
        		        		
                //click on item, open the detail list activity
                Intent intent = new Intent(); 
                intent.setClass(NewsManageActivity.this, NewsDetailListActivity.class);
                // If a NewsDetailListActivity is already in the task, the activities above it are
                // cleared and it is reused instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle bundle = new Bundle();
				bundle.putString("title", data.m_title);
				bundle.putInt("message_type", data.m_msg_type);
				intent.putExtras(bundle);
					
                startActivity(intent);
			}
		});			
	}

	@Override
	public void onStart() {
		super.onStart();
    	// Clearing first keeps repeated starts from duplicating rows.
    	m_list_model.clear();
    	
    	m_master = m_person_dao.getMaster();
    	if (m_master != null)
    	{
    		// list all subscriptions of current user
    		List<SubscribeDAO.SubscribeInfo> sub_info = 
    			m_sub_dao.query(m_master.m_user_id);
    		Iterator<SubscribeDAO.SubscribeInfo> itr = sub_info.iterator();
    		while(itr.hasNext()){
    			SubscribeDAO.SubscribeInfo now = itr.next();
    			
    			// add information to the list
    			MessageTypeDAO.MessageTypeInfo msg_type_info = m_message_type_dao.query(now.m_message_type);
    			if (msg_type_info.m_type == MessageTypeDAO.MSG_TYPE_SYSTEM)
    			{
    				//only message types of type 0 are listed
		    		m_list_model.add(new SubscriptionListDataStruct(msg_type_info.m_name, "","", msg_type_info.m_message_type, now.m_unread_count));
    			}
    		}
    	}
		// The model was changed in place, so the adapter must be told to redraw the ListView.
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
			super.onResume();
	}
}
