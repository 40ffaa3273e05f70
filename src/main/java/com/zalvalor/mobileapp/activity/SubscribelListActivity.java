/*
 * Lists the stored messages of one type for the master user in pages of LOAD_NUM, and lets the
 * user select and delete them. onResume and deletion empty m_list_model and call getData, which
 * walks the MessagesDAO result backwards from the first message not yet shown. The XListView
 * load-more callback calls getData again after a 2-second delay. The Edit and Cancel action
 * buttons switch each item's m_editable flag and the delete button, while m_button_state, flipped
 * in onPrepareOptionsMenu, picks which action item is visible.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalvalor.common.ui.XListView;
import com.zalvalor.mobileapp.Adapter.SubscriptionDetailListAdapter;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.Data.NewsListDataInfo;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 订阅消息列表界面
 */
public class SubscribelListActivity extends Activity implements View.OnClickListener,
                                                                  XListView.IXListViewListener
{
	private static final String TAG = "SubscribelListActivity";
	/**
	 * The page size, and getData keeps load-more enabled only when a full page was added.
	 */
	private static final int LOAD_NUM = 5;
	
	private List<NewsListDataInfo> m_list_model;
	private SubscriptionDetailListAdapter m_adapter;
	
	private Button m_edit_button; //编辑
	private Button m_cancel_button; //取消
	private Button m_delete_button; //删除
	/**
	 * True means the next menu preparation shows Edit, and each preparation flips the value.
	 */
	private boolean m_button_state = true; 
	private MenuItem m_edit_item;
	private MenuItem m_cancel_item;
	private Menu m_main_menu;
	
	private XListView m_list_view;
	private Handler m_handler;
	private int start = 0;
	/**
	 * Being static, the count carries across instances. Both start and refreshCnt are written only
	 * in onRefresh.
	 */
	private static int refreshCnt = 0;
	private MessagesDAO m_msg_dao; //消息类型表
	private PersonDAO m_person_dao; //用户表
	/**
	 * Comes from the intent extra "MsgType" and filters every MessagesDAO query.
	 */
	private int m_msg_type; //消息类型

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//设置内容
		this.setContentView(R.layout.activity_news_subscribe_detail_list);
	
		this.m_list_model = new ArrayList<NewsListDataInfo>();
		this.m_adapter = new SubscriptionDetailListAdapter(this,
													R.layout.item_list_subscribe_detail_new,
													this.m_list_model);
		this.m_delete_button = (Button)findViewById(R.id.button1);
		this.m_delete_button.setOnClickListener(this);

		
		this.m_list_view = (XListView)findViewById(R.id.list1);
		this.m_list_view.setAdapter( this.m_adapter );
		this.m_list_view.setPullLoadEnable(true);//打开加载更多
		this.m_list_view.setPullRefreshEnable(false);//关闭下拉刷新事件	
		this.m_list_view.setXListViewListener( this );
		this.m_handler = new Handler();

		// The caller must supply the "title" and "MsgType" extras.
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		this.m_msg_type = bundle.getInt("MsgType");
		this.setTitle(title);
		
		//初始化数据库操作
		this.m_msg_dao = new MessagesDAO(this);
		this.m_person_dao = new PersonDAO(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if( this.m_adapter != null )
		{
			// Emptying the model first restarts paging, so after each resume only the first page
			// is loaded.
			this.m_list_model.clear();
			this.getData();
			this.m_adapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		//设置menu
		this.getMenuInflater().inflate(R.menu.detail_list_menu, menu);
		this.m_main_menu = menu;
		this.m_edit_item = menu.findItem(R.id.edit_button);
		this.m_cancel_item = menu.findItem(R.id.cancel_button);
		
		//创建肯定只有编辑
		this.m_edit_button = new Button(this);
	 	this.m_edit_button.setText(R.string.edit);
		this.m_edit_button.setTextColor(getResources().getColor(R.color.green_light));
		this.m_edit_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		this.m_edit_button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		this.m_edit_button.setOnClickListener(this);
		
		
		//设置取消
		this.m_cancel_button = new Button(this);
		this.m_cancel_button.setText(R.string.cancel);
		this.m_cancel_button.setTextColor(getResources().getColor(R.color.green_light));
		this.m_cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		this.m_cancel_button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		this.m_cancel_button.setOnClickListener(this);
		
		// With these buttons set as action views, their clicks reach onClick here.
		this.m_edit_item.setActionView(this.m_edit_button);
		this.m_cancel_item.setActionView(this.m_cancel_button);
		return true;
	}
	
	// 在菜单显示之前，这里进行调用
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if( this.m_button_state )
		{
			this.m_edit_item.setVisible(true);
			this.m_cancel_item.setVisible(false);
		}
		else
		{
			this.m_edit_item.setVisible(false);
			this.m_cancel_item.setVisible(true);
		}
		
		// Trace: the first preparation shows Edit and sets the state to false. Tapping Edit calls
		// invalidateOptionsMenu, and the next preparation shows Cancel and sets the state back to
		// true.
		this.m_button_state = !this.m_button_state;
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// 菜单点击事件，这里进行调用
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean bRet = true;
		Log.d( TAG, "onOptionsItemSelected" + item.getItemId() );
		switch( item.getItemId() )
		{
			case android.R.id.home:
				finish();
				bRet = true;
				break;
			
			case R.id.edit_button:
			{
				Toast toast = Toast.makeText(getApplicationContext(), "adf", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();		
			}
			break;
				
			default:
				bRet = super.onOptionsItemSelected(item);
		}
		
		return bRet;
	}
	
	private void getData() 
	{
		PersonDAO.PersonInfo master = this.m_person_dao.getMaster();
		if( master != null )
		{
			List<MessagesInfo> msg = this.m_msg_dao.query(this.m_msg_type, master.m_user_id);
			// Example with 12 results: the first call adds indexes 11 to 7 and keeps load-more on.
			// The second, with pre_length 5, adds 6 to 2. The third, with pre_length 10, adds 1
			// and 0, so new_num is 2 and load-more is turned off.
			int pre_length = this.m_list_model.size();
			int count = msg.size();
			int new_num = 0;
				
			// 从尚未加载的最新一条开始，每次最多加载 LOAD_NUM 条
			for( int i = count-1-pre_length; i>=0; i--  )
			{
				MessagesInfo now = msg.get(i);
				NewsListDataInfo p = new NewsListDataInfo();
				p.m_value = now.m_value;
				p.m_id = now.m_id;
				this.m_list_model.add(p);
				new_num += 1;
				// A page filled exactly keeps load-more on. With exactly 10 results, a third call
				// adds nothing and only then turns it off.
				if( new_num >= LOAD_NUM ) {
					this.m_list_view.setPullLoadEnable(true);
					break;
				}
			}
			
			if(new_num < LOAD_NUM)
				this.m_list_view.setPullLoadEnable(false);
		}
	}
	
	@Override
	// 按钮点击事件
	public void onClick(View v)
	{
		// 按下按钮，商品变成可编辑状态
		if( v.getId() == this.m_edit_button.getId() )
		{
			invalidateOptionsMenu();
			// The delete button is shown inside the loop, so with an empty list it stays hidden.
			for( NewsListDataInfo data : this.m_list_model )
			{
				data.m_editable = true;
				data.m_selected = false;
				this.m_delete_button.setVisibility(View.VISIBLE);
			}
			this.m_adapter.notifyDataSetChanged();
		}
		// 点击取消
		else if( v.getId() == this.m_cancel_button.getId() )
		{
			invalidateOptionsMenu();
			for( NewsListDataInfo data : this.m_list_model )
			{
				data.m_editable = false;		
				this.m_delete_button.setVisibility(View.GONE);		
			}
			this.m_adapter.notifyDataSetChanged();
		}
		// 点击删除：删除选中的消息，重新加载列表
		else if( v.getId() == this.m_delete_button.getId() )
		{
			for( NewsListDataInfo data : this.m_list_model )
			{
				// Rows are removed by m_id through MessagesDAO, and the list is then rebuilt from
				// the query.
				if( data.m_selected )
					this.m_msg_dao.delete(data.m_id);
			}
			// Rebuilding drops any older pages already loaded, which come back only through
			// load-more.
			this.m_list_model.clear();
			this.getData();
			this.m_adapter.notifyDataSetChanged();
			this.m_delete_button.setVisibility(View.GONE);
			// After Edit the state is true, so this refresh shows Edit again and leaves Cancel
			// hidden.
			invalidateOptionsMenu();
		}
	}


	
	/**
	 * Stops both the header and footer animations and stamps the refresh time, so both delayed
	 * callbacks end here.
	 */
	private void onLoad()
	{
		this.m_list_view.stopRefresh();
		this.m_list_view.stopLoadMore();
		this.m_list_view.setRefreshTime(getString(R.string.just_now));
	}

	
	@Override
	public void onRefresh() {

		// Runs 2000 ms later on the handler's thread. It installs a new adapter over the same
		// m_list_model with a different item layout from the one onCreate uses.
		this.m_handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				start = ++refreshCnt;
				m_adapter = new SubscriptionDetailListAdapter(SubscribelListActivity.this,
						R.layout.item_list_subscribe_detail,
						m_list_model);
				m_list_view.setAdapter( m_adapter );
				onLoad();
			}
		}, 2000);
	
	}


	@Override
	public void onLoadMore() 
	{
		// After 2000 ms it appends the next page through getData and notifies the current adapter.
		this.m_handler.postDelayed(new Runnable()
		{

			@Override
			public void run() 
			{
				getData();
				m_adapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
}
