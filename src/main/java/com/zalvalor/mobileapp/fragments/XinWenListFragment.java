/*
 * Shows a paged list of news items read from the local message database, either for one message
 * type or, for type 100000, for every type MessageTypeDAO lists under MSG_TYPE_XINWEN. onCreate
 * reads all items into xinwens and sorts them newest first. updateXinWenData then copies one page
 * of ten at a time into cur_xinwens, which is the list the adapter displays. onStart wires the
 * scroll, click, pull-to-refresh and load-more listeners, but only when items exist. A refresh
 * fetches from the server on a worker thread and rebuilds both lists on the main thread through
 * m_handler.
 */
package com.zalvalor.mobileapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.ui.XListView;
import com.zalvalor.common.utils.JSONUtil;
import com.zalvalor.common.utils.TimeUtility;
import com.zalvalor.mobileapp.Adapter.XinWenListAdapter;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.Data.XinWenBean;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XinWenListFragment extends Fragment {
    private final static String TAG = "XinWenListFragment";

    /**
     * Owner id passed to every database query; it stays 0 when no master person is stored.
     */
    private long user_id = 0;

    private Handler m_handler;
    private View m_view;

    private XListView xinwen_list_view;
    /**
     * Page size: each call to updateXinWenData adds at most ten items to cur_xinwens.
     */
    private static final int XINWEN_SUM = 10;
    private int cur_page = 0;   //现在的页，一开始是第0页

    /**
     * First visible row and its top offset in pixels, saved whenever scrolling stops and reapplied
     * in onResume.
     */
    private int scrollPos = 0;
    private int scrollTop = 0;

    /**
     * xinwens holds every item read from the database, newest first. cur_xinwens holds the pages
     * shown so far and is the same list object the adapter shows, so it must be changed in place
     * and never reassigned.
     */
    private List<XinWenBean> xinwens;
    private List<XinWenBean> cur_xinwens;
    private MessagesDAO m_dao;
    private XinWenListAdapter m_adapter;

    /**
     * readXinWens reads these two arguments in onCreate, so the fragment should be built through
     * this method.
     */
    public static XinWenListFragment getInstance(int type, String name) {
        XinWenListFragment fragment = new XinWenListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("NewsType", type);
        bundle.putString("NewsTypeName", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // container为空时不创建视图
        if(container != null) {
            m_view = inflater.inflate(R.layout.fragment_list_xinwen, null);

            xinwen_list_view = (XListView) m_view.findViewById(R.id.xinwen_list);
            // The adapter keeps the cur_xinwens list created in onCreate, which runs before this
            // method; later page loads add to that list and then call notifyDataSetChanged.
            m_adapter = new XinWenListAdapter(getActivity(), R.layout.item_list_xinwen, cur_xinwens);
            // Fills page 0 now; initListeners repeats the call, and the contains check there keeps
            // items from being added twice.
            updateXinWenData();

            view = m_view;
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_dao = new MessagesDAO(getActivity());
        PersonDAO p_dao = new PersonDAO(getActivity());

        m_handler = new Handler();
        // Without a stored master, user_id stays 0 for the queries below.
        if (p_dao.getCount() > 0 && p_dao.getMaster() != null) {
            user_id = p_dao.getMaster().m_user_id;
        }

        xinwens = new ArrayList<XinWenBean>();
        cur_xinwens = new ArrayList<XinWenBean>();
        readXinWens();
    }

    private void readXinWens() {
        Bundle bundle = getArguments();
        int news_type = bundle.getInt("NewsType");
        String type_name = bundle.getString("NewsTypeName");

        // The value 100000 gathers every type MessageTypeDAO returns for MSG_TYPE_XINWEN; any
        // other value loads only that one type under the given name.
        if (news_type == 100000) {
            MessageTypeDAO dao = new MessageTypeDAO(getActivity());
            List<MessageTypeDAO.MessageTypeInfo> msg_type_info = dao
                    .queryByType(MessageTypeDAO.MSG_TYPE_XINWEN);
            for(MessageTypeDAO.MessageTypeInfo info : msg_type_info) {
                insertXinWenByIndex(info.m_message_type, info.m_name);
            }
        } else {
            insertXinWenByIndex(news_type, type_name);
        }
    }

    /**
     * Appends the messages of one type to xinwens, tagging each with the type name, then resorts
     * the whole list, so after the last call for a set of types the list is fully sorted.
     */
    private void insertXinWenByIndex(int message_type, String name) {
        List<MessagesInfo> messages = m_dao.query(message_type, user_id);
        for(MessagesInfo info : messages) {
            try {
                // Each message value is a JSON array and only its first object is used; an empty
                // array is skipped, and a parse failure is logged and skips just that message.
                JSONArray array = new JSONArray(info.m_value);
                if(array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);
                    String title = JSONUtil.getString(obj, "title", "");
                    // A title longer than 24 characters keeps only its first 23, so a 30-character
                    // title becomes 23 characters.
                    if(title.length() > 24) {
                        title = title.substring(0, 23);
                    }
                    String image_url = JSONUtil.getString(obj, "imageLink", "");
                    // Missing fields fall back to empty strings and a time of 0, and such a
                    // message still becomes an item.
                    long date = JSONUtil.getLong(obj, "subTime", 0);
                    String link_url = JSONUtil.getString(obj, "bodyLink", "");

                    XinWenBean bean = new XinWenBean(
                            TimeUtility.displayTime(date),
                            image_url,
                            link_url,
                            name,
                            date,
                            title);

                    xinwens.add(bean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Compares the second bean's time against the first, giving newest first: times 5 and 9
        // sort as 9, 5.
        Collections.sort(xinwens, new Comparator<XinWenBean>() {
            @Override
            public int compare(XinWenBean xinWenBean, XinWenBean xinWenBean2) {
                return Long.compare(xinWenBean2.getTime_stamp(), xinWenBean.getTime_stamp());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the row and pixel offset saved by the scroll listener; this uses the list view
        // built in onCreateView.
        xinwen_list_view.setSelectionFromTop(scrollPos, scrollTop);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set again on every start, replacing the earlier ones.
        initListeners();
    }

    /**
     * Adds page cur_page to cur_xinwens and turns load-more off once the last item is reached.
     * With 25 items, page 0 adds indexes 0 to 9 and page 1 adds 10 to 19. Page 2 adds 20 to 24,
     * stops at index 24 and sets over.
     */
    private void updateXinWenData() {
        int total_sum = xinwens.size();
        boolean over = false;

        for(int i = cur_page * XINWEN_SUM; i < (cur_page * XINWEN_SUM + XINWEN_SUM); i++) {
            if (i < total_sum) {
                if (!cur_xinwens.contains(xinwens.get(i))) {
                    cur_xinwens.add(xinwens.get(i));
                }
            }
            // Stops at the last index even in the middle of a page. With exactly 10 items, page 0
            // stops at index 9 and turns load-more off; with no items, index 0 is already past -1.
            if (i >= (total_sum - 1)) {
                over = true;
                break;
            }
        }
        xinwen_list_view.setPullLoadEnable(!over);
    }

    private void initListeners() {
        // With no items nothing is attached, so the list gets no adapter and no refresh or
        // load-more handling.
        if(xinwens != null && xinwens.size() > 0) {
            xinwen_list_view.setAdapter(m_adapter);

            updateXinWenData();

            xinwen_list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Saves the position only when scrolling stops, so onResume returns to the
                        // last settled place.
                        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            scrollPos = xinwen_list_view.getFirstVisiblePosition();
                            View v = xinwen_list_view.getChildAt(0);
                            scrollTop = (v == null) ? 0 : v.getTop();
                        }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            xinwen_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    XListView list_view = (XListView) adapterView;
                    // Opens the clicked item's link in WebViewActivity with CLEAR_TOP, passing it
                    // as the url extra.
                    XinWenBean bean = (XinWenBean) list_view.getItemAtPosition(position);

                    Intent intent = new Intent();
                    intent.setClass(XinWenListFragment.this.getActivity(), WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("url", bean.getLink_url());
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            xinwen_list_view.setXListViewListener(new XListView.IXListViewListener() {
                // Ends both the refresh and the load-more indicators and stamps the refresh time
                // after either kind of reload.
                private void onLoad() {
                    xinwen_list_view.stopRefresh();
                    xinwen_list_view.stopLoadMore();
                    xinwen_list_view.setRefreshTime(getActivity().getString(R.string.just_now));
                }

                @Override
                public void onRefresh() {
                    // The server fetch and a fixed three-second wait run off the main thread. The
                    // rebuild is then posted to m_handler, which is created in onCreate on the
                    // main thread, so the list and adapter are changed there.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PersonDAO p_dao = new PersonDAO(getActivity());
                            JBossInterface.getSubscribeTypeAndInfo(getActivity(), p_dao.getMaster());

                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            m_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 等待期间离开了页面（fragment已detach）则不再刷新
                                    if (getActivity() == null) return;
                                    // 重新读取数据库，从第0页开始
                                    xinwens.clear();
                                    // Reloading from the database restarts paging at page 0;
                                    // cur_xinwens is cleared before it is refilled, so the adapter
                                    // sees only the fresh first page.
                                    readXinWens();
                                    cur_page = 0;
                                    cur_xinwens.clear();
                                    updateXinWenData();
                                    m_adapter.notifyDataSetChanged();
                                    // onLoad函数表示重置和更新UI
                                    onLoad();
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onLoadMore() {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each load-more advances one page; updateXinWenData turns load-more
                            // off when that page reaches the end.
                            cur_page++;
                            updateXinWenData();
                            m_adapter.notifyDataSetChanged();
                            // 这里onLoad函数表示重置和更新UI
                            onLoad();
                        }
                    });
                }
            });


        }
    }
}
