/*
 * Lists stored messages of one type for the master account in pages of LOAD_NUM, each row built
 * from the first object of the message's JSON array. getData rebuilds the first page on every
 * resume and whenever the observed content provider reports a change; getMoreData appends the next
 * page when the list view asks to load more. An edit mode, toggled by buttons placed in the action
 * bar, marks rows editable and shows a delete button that removes selected rows from both the list
 * and MessagesDAO.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.ui.XListView;
import com.zalvalor.mobileapp.Adapter.NewsDetailListAdapter;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.Data.NewsListDataInfo;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.DBContentProvider;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailListActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
	private static final String TAG = "NewsDetailListActivity";
	private Handler m_handler;
	/**
	 * The same list instance is given to every adapter, so changes made here appear after
	 * notifyDataSetChanged.
	 */
	private List<NewsListDataInfo> m_list_model;
	private NewsDetailListAdapter m_adapter;
	private XListView m_list_view;

	private MessagesDAO m_messages_dao;
	private PersonDAO m_person_dao;

	/**
	 * Read from the "message_type" extra; every query filters by it.
	 */
	private int m_message_type;
	private Button m_edit_button;
	private Button m_delete_button;
	private Button m_cancel_button;
	private Menu m_main_menu;
	private MenuItem m_edit_item = null;
	private MenuItem m_cancel_item = null;
	/**
	 * Read once in onCreate; when null, getData and getMoreData do nothing.
	 */
	private PersonDAO.PersonInfo m_master;
	/**
	 * Page size for both the first load and each further load.
	 */
	private static final int LOAD_NUM = 5;
	private int start = 0;
	/**
	 * Static, so the count is shared by all instances of this activity.
	 */
	private static int refreshCnt = 0;
	private MyObserver m_observer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail_list);
		m_list_model = new ArrayList<NewsListDataInfo>();
		m_adapter = new NewsDetailListAdapter(this, R.layout.item_list_news_detail_list, m_list_model);

		m_delete_button = (Button) findViewById(R.id.delete_btn);
		m_delete_button.setOnClickListener(this);

		m_list_view = (XListView) findViewById(R.id.list1);
		m_list_view.setAdapter(m_adapter);
		m_list_view.setPullLoadEnable(false);
		m_list_view.setPullRefreshEnable(false);
		m_list_view.setXListViewListener(this);
		m_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				XListView listView = (XListView) parent;
				NewsListDataInfo data = (NewsListDataInfo) listView.getItemAtPosition(position);
				String value = data.m_value;
				Intent intent = new Intent();
				intent.setClass(NewsDetailListActivity.this, NewsDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("value", value);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});

		m_handler = new Handler();

		// The launching intent must carry extras with "title" and "message_type".
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		m_message_type = bundle.getInt("message_type");
		this.setTitle(title);

		m_messages_dao = new MessagesDAO(this);

		m_person_dao = new PersonDAO(this);
		m_master = m_person_dao.getMaster();
		
		// Any change under the provider URI reruns getData, which resets the list to the first
		// page, until onDestroy unregisters the observer.
		m_observer = new MyObserver(new Handler());
		getContentResolver().registerContentObserver(DBContentProvider.CONTENT_URI, true, m_observer);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(m_observer);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
		// Reloads the first page and leaves edit mode: the delete button is hidden and
		// invalidating the menu makes onPrepareOptionsMenu show the edit button again.
		if (m_adapter != null) {
			getData();
			m_delete_button.setVisibility(View.GONE);
			invalidateOptionsMenu();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_list_menu, menu);
		m_main_menu = menu;

		m_edit_item = menu.findItem(R.id.edit_button);
		m_cancel_item = menu.findItem(R.id.cancel_button);

		// Buttons are set as action views, so their clicks reach onClick rather than
		// onOptionsItemSelected.
		m_edit_button = new Button(this);
		m_edit_button.setText(R.string.edit);
		m_edit_button.setTextColor(getResources().getColor(R.color.green_light));
		m_edit_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		m_edit_button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		m_edit_button.setOnClickListener(this);

		m_cancel_button = new Button(this);
		m_cancel_button.setText(R.string.cancel);
		m_cancel_button.setTextColor(getResources().getColor(R.color.green_light));
		m_cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		m_cancel_button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		m_cancel_button.setOnClickListener(this);

		m_edit_item.setActionView(m_edit_button);
		m_cancel_item.setActionView(m_cancel_button);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is prepared it returns to the non-edit state.
		m_edit_item.setVisible(true);
		m_cancel_item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Swaps which of the edit and cancel items is visible.
	 */
	private void revertEditCancelBtn() {
		if (m_edit_item.isVisible()) {
			m_edit_item.setVisible(false);
			m_cancel_item.setVisible(true);
		} else {
			m_edit_item.setVisible(true);
			m_cancel_item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;

		case R.id.edit_button:
			res = true;
			break;

		}
		return res ? true : super.onOptionsItemSelected(item);
	}

	private void getData() {
		if (m_master != null) {
			// Rebuilds the list from index 0. With 7 stored messages the loop adds indices 0 to 4,
			// breaks at 5 and enables load-more; with 5 or fewer it ends without breaking and
			// load-more is disabled.
			List<MessagesInfo> tmp = m_messages_dao.query(m_message_type, m_master.m_user_id);

			m_list_model.clear();
			boolean flag = true;
			for (int i = 0; i < tmp.size(); ++i) {
				if(i >= LOAD_NUM){
					m_list_view.setPullLoadEnable(true);
					flag = false;
					break;
				}
				MessagesInfo now = tmp.get(i);
				NewsListDataInfo p = new NewsListDataInfo();
				try{
					// m_value is parsed as a JSON array and only its first object is kept; an
					// empty array leaves the row's value unset.
					JSONArray obj = new JSONArray(now.m_value);
					int data_size = obj.length();
					if (data_size > 0) {
						JSONObject m = obj.getJSONObject(0);
						p.m_value = m.toString();
					}
					// Set only when parsing succeeds; a row whose JSON fails still gets added with
					// its default values.
					p.m_id = now.m_id;
				}catch (JSONException e) {
					e.printStackTrace();
				}
				m_list_model.add(p);
			}
			
			if(flag){
				m_list_view.setPullLoadEnable(false);
			}
			// An empty result shows a toast instead of leaving the list silently blank.
			if (m_list_model.size() == 0) {
				SimpleToast.show(this, R.string.no_message_now);
			}

			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Continues from the current list size, so it relies on the list holding the query's leading
	 * rows in order. With 7 messages and 5 shown it adds indices 5 and 6 and disables load-more;
	 * with 12 it adds 5 to 9, breaks at 10 and keeps load-more on.
	 */
	private void getMoreData(){
		if (m_master != null) {
			List<MessagesInfo> tmp = m_messages_dao.query(m_message_type, m_master.m_user_id);
			int pre_length = m_list_model.size();
			boolean flag = true;
			for(int i = pre_length; i < tmp.size(); ++i){
				// i - pre_length + 1 counts the rows this call would add; the sixth stops the
				// page.
				if(i - pre_length + 1 > LOAD_NUM){
					m_list_view.setPullLoadEnable(true);
					flag = false;
					break;
				}
				MessagesInfo now = tmp.get(i);
				NewsListDataInfo p = new NewsListDataInfo();
				try{
					JSONArray obj = new JSONArray(now.m_value);
					int data_size = obj.length();
					if (data_size > 0) {
						JSONObject m = obj.getJSONObject(0);
						p.m_value = m.toString();
					}
					p.m_id = now.m_id;
				}catch (JSONException e) {
					e.printStackTrace();
				}
				m_list_model.add(p);
			}
			
			if(flag){
				m_list_view.setPullLoadEnable(false);
			}

			m_adapter.notifyDataSetChanged();
		}
		
	}
	
	
	@Override
	public void onClick(View v) {

		if (v.getId() == m_edit_button.getId()) {
			revertEditCancelBtn();

			// Entering edit mode clears any earlier selection on every row.
			for (NewsListDataInfo data : m_list_model) {
				data.m_editable = true;
				data.m_selected = false;
			}
			m_delete_button.setVisibility(View.VISIBLE);
			m_adapter.notifyDataSetChanged();

		} else if (v.getId() == m_cancel_button.getId()) {
			revertEditCancelBtn();

			for (NewsListDataInfo data : m_list_model) {
				data.m_editable = false;
				data.m_selected = false;
			}
			m_delete_button.setVisibility(View.GONE);
			m_adapter.notifyDataSetChanged();

		} else if (v.getId() == R.id.delete_btn) {
			deleteSelectedNews();
			m_delete_button.setVisibility(View.GONE);
			invalidateOptionsMenu();
		}

	}

	/**
	 * Removes selected rows from the list and their records from MessagesDAO by id; rows left over
	 * leave edit mode. Removal goes through the iterator because removing from the list inside the
	 * loop would throw ConcurrentModificationException.
	 */
	private void deleteSelectedNews() {
		Iterator<NewsListDataInfo> itr = m_list_model.iterator();
		while (itr.hasNext()) {
			NewsListDataInfo info = itr.next();
			if (info.m_selected) {
				itr.remove();
				m_messages_dao.delete(info.m_id);
			} else {
				info.m_editable = false;
			}
		}
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Ends both the refresh and load-more indicators, so it serves both callbacks.
	 */
	private void onLoad() {
		m_list_view.stopRefresh();
		m_list_view.stopLoadMore();
		m_list_view.setRefreshTime("\ufffd\u0578\ufffd");
	}

	@Override
	public void onRefresh() {
		// The work runs 2000 ms later on the handler created in onCreate.
		m_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				start = ++refreshCnt;
				// A new adapter is built over the same list, so the rows keep their current
				// contents.
				m_adapter = new NewsDetailListAdapter(NewsDetailListActivity.this, R.layout.item_list_news_detail_list, m_list_model);
				m_list_view.setAdapter(m_adapter);
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		m_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Appends the next page, then stops the loading indicator.
				getMoreData();
				onLoad();
			}
		}, 2000);
	}
	
	/**
	 * Created with a Handler made on the main thread, so onChange runs getData there, where it can
	 * touch the list and adapter.
	 */
	private class MyObserver extends ContentObserver{

		public MyObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			getData();
		}
		
	}
}
