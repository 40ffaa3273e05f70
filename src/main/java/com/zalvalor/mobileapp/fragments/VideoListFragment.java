/*
 * Shows video news built from stored messages as a grid nested in the single row of an XListView,
 * with paging and pull-to-refresh. onCreate reads the messages of the fragment's type, or of every
 * video type for 100000, into xinwens sorted newest first. updateXinWenData copies one page of 10
 * into cur_xinwens, the list behind the grid's VideoListAdapter. Refresh queries the server on a
 * background thread, waits, then re-reads on the main thread through m_handler, while load more
 * advances cur_page. The grid and m_adapter are created lazily in VideoViewAdapter.getView.
 */
package com.zalvalor.mobileapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.ui.XGridView;
import com.zalvalor.common.ui.XListView;
import com.zalvalor.common.utils.JSONUtil;
import com.zalvalor.common.utils.TimeUtility;
import com.zalvalor.mobileapp.Adapter.VideoListAdapter;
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

public class VideoListFragment extends Fragment {
    private MessagesDAO m_dao;
    private static final String TAG = "VideoListFragment";
    private VideoListAdapter m_adapter;
    private XListView video_list_view;
    private XGridView video_grid_view;
    private Handler m_handler;
    private View m_view;
    private VideoViewAdapter video_adapter;
    private List<XinWenBean> xinwens;
    private List<XinWenBean> cur_xinwens;
    /**
     * Stays 0 when no master account exists, and messages are then queried for user 0.
     */
    private long user_id = 0;
    private int cur_page = 0;
    /**
     * Page size used by updateXinWenData.
     */
    private static final int XINWEN_SUM = 10;
    private View video_adapter_view;
    /**
     * Set by the scroll listener each time scrolling comes to rest.
     */
    private int scrollPos = 0;
    private int scrollTop = 0;

    public VideoListFragment() {

    }

    /**
     * Builds the fragment with the arguments that readXinWens reads back in onCreate.
     */
    public static VideoListFragment getInstance(int type, String name) {
        VideoListFragment fragment = new VideoListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("NewsType", type);
        bundle.putString("NewsTypeName", name);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result_view = null;
        if (container != null) {
            m_view = inflater
                    .inflate(R.layout.fragment_list_video, null);
            video_list_view = (XListView) m_view
                    .findViewById(R.id.video_list);
            video_adapter = new VideoViewAdapter(getActivity(), R.layout.adapter_video_view);

            // onCreate has already filled xinwens, so this computes the first page; initListeners
            // repeats it in onStart, and the contains check keeps it from adding items twice.
            updateXinWenData();
            result_view = m_view;
        }
        return result_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_dao = new MessagesDAO(getActivity());
        PersonDAO p_dao = new PersonDAO(getActivity());
        m_handler = new Handler();
        // getMaster is queried again here, so user_id stays 0 if that second read returns null.
        if (p_dao.getCount() > 0 && p_dao.getMaster() != null)
            user_id = p_dao.getMaster().m_user_id;
        xinwens = new ArrayList<XinWenBean>();
        cur_xinwens = new ArrayList<XinWenBean>();
        readXinWens();
    }

    private void readXinWens() {
        Bundle bundle = getArguments();
        int news_type = bundle.getInt("NewsType");
        String type_name = bundle.getString("NewsTypeName");

        // 100000 collects the news of every message type of kind 3
        if (news_type == 100000) {
            MessageTypeDAO msg_dao = new MessageTypeDAO(getActivity());
            List<MessageTypeDAO.MessageTypeInfo> msg_type_info = msg_dao.queryByType(MessageTypeDAO.MSG_TYPE_VIDEO);
            for (MessageTypeDAO.MessageTypeInfo info : msg_type_info) {
                insertXinWenByIndex(info.m_message_type, info.m_name);
            }
        } else
            insertXinWenByIndex(news_type, type_name);
    }

    /**
     * Appends to xinwens without clearing, so for 100000 the items of all video types end up in
     * one list, re-sorted after each type.
     */
    private void insertXinWenByIndex(int message_type,String name) {
        List<MessagesInfo> messages = m_dao.query(message_type, user_id);
        for (MessagesInfo info : messages) {
            try {
                // Each message value is a JSON array of which only the first object is used; empty
                // arrays and parse errors are skipped silently.
                JSONArray array = new JSONArray(info.m_value);
                if (array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);
                    String title = JSONUtil.getString(obj, "title", "");
                    // Titles longer than 24 characters are cut to their first 23, so a
                    // 30-character title keeps 23.
                    if (title.length() > 24)
                        title = title.substring(0, 23);
                    String image_url = JSONUtil.getString(obj, "imageLink", "");
                    long date = JSONUtil.getLong(obj, "subTime", 0);
                    String link_url = JSONUtil.getString(obj, "bodyLink", "");
                    XinWenBean bean = new XinWenBean(TimeUtility.displayTime(date), image_url, link_url,name, date, title);
                    xinwens.add(bean);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.sort(xinwens, new Comparator<XinWenBean>() {
            @Override
            public int compare(XinWenBean xinWenBean, XinWenBean xinWenBean2) {
                long first = xinWenBean.getTime_stamp();
                long second = xinWenBean2.getTime_stamp();
                // Returns 1 when the second item is newer, which sorts newest first; comparing
                // avoids the overflow that subtracting two longs into an int could cause.
                return second > first ? 1 : (second < first ? -1 : 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume scrolls the list back to the top.
        video_list_view.setSelectionFromTop(0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners and adapter are attached on each start; with no items it returns early and no
        // adapter is ever set.
        initListeners();
    }

    private void updateXinWenData() {
        int total_sum = xinwens.size();
        boolean over = false;
        // With 23 items, page 0 adds 0 to 9 and page 1 adds 10 to 19; on page 2 it adds 20 to 22,
        // and at i=22 (total minus one) sets over and stops. With 10 items page 0 ends at i=9, and
        // with 0 items over is set at i=0.
        for (int i = cur_page * XINWEN_SUM; i < cur_page * XINWEN_SUM + XINWEN_SUM; i++) {
            if (i < total_sum && !cur_xinwens.contains(xinwens.get(i)))
                cur_xinwens.add(xinwens.get(i));
            if (i >= total_sum - 1) {
                over = true;
                break;
            }
        }

        // Pull-up loading is turned off once the last item has been added.
        video_list_view.setPullLoadEnable(!over);
    }

    private void initListeners() {
        if (xinwens == null || xinwens.size() <= 0)
            return;
        video_list_view.setAdapter(video_adapter);
        updateXinWenData();
        video_list_view
                .setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            AbsListView absListView, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            scrollPos = video_list_view
                                    .getFirstVisiblePosition();
                            View v = video_list_view.getChildAt(0);
                            scrollTop = (v == null) ? 0 : v.getTop();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView,
                                         int i, int i1, int i2) {

                    }
                });

        video_list_view.setXListViewListener(new XListView.IXListViewListener() {

            // Ends both the refresh and load-more indicators, stamps the refresh time and jumps
            // back to the top.
            private void onLoad() {
                video_list_view.stopRefresh();
                video_list_view.stopLoadMore();
                video_list_view
                        .setRefreshTime(getActivity().getString(R.string.just_now));
                video_list_view.setSelectionFromTop(0, 0);
            }

            @Override
            public void onRefresh() {
                // The server call and the 3-second wait run off the main thread; the list changes
                // are posted to m_handler, created in onCreate, so the lists and adapter are only
                // changed on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PersonDAO p_dao = new PersonDAO(getActivity());
                        JBossInterface.getSubscribeTypeAndInfo(getActivity(),p_dao.getMaster());
                        // wait 3 seconds before refreshing the list
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // nothing to refresh once the screen was left (fragment detached)
                                if (getActivity() == null) return;
                                // reads the messages again and shows them from the first page
                                xinwens.clear();
                                readXinWens();
                                // Paging restarts, so cur_xinwens holds only the first 10 items
                                // again.
                                cur_page = 0;
                                cur_xinwens.clear();
                                updateXinWenData();
                                m_adapter.notifyDataSetChanged();
                                onLoad();
                            }
                        });
                    }

                }).start();
            }

            @Override
            public void onLoadMore() {
                // Advances one page and appends its items to cur_xinwens, so earlier pages stay in
                // the grid.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cur_page++;
                        updateXinWenData();
                        m_adapter.notifyDataSetChanged();
                        onLoad();
                    }
                });

            }
        });

    }

    /**
     * Has exactly one row whose view is inflated once and cached in video_adapter_view, so the
     * grid and m_adapter survive rebinding of the outer list; the values from getItem and
     * getItemId are constant.
     */
    class VideoViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int layoutID;
        private Activity context;

        public VideoViewAdapter(Activity _context, int _layoutID) {
            this.mInflater = LayoutInflater.from(_context);
            this.layoutID = _layoutID;
            context = _context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int i) {
            return 0;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (video_adapter_view == null) {
                View item_view = mInflater.inflate(layoutID, null);

                video_grid_view = (XGridView) item_view
                        .findViewById(R.id.video_grid_view);
                // The grid takes the outer list's width and height as measured at the first
                // getView, filling the single row; later size changes are not applied.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(video_list_view.getWidth(), video_list_view.getHeight());
                video_grid_view.setLayoutParams(params);

                // m_adapter wraps cur_xinwens itself, so updateXinWenData changes show after
                // notifyDataSetChanged; m_adapter is null until this first getView runs.
                m_adapter = new VideoListAdapter(getActivity(),
                        R.layout.item_list_video, cur_xinwens);
                video_grid_view.setAdapter(m_adapter);
                video_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        GridView list_view = (GridView) adapterView;
                        XinWenBean data = (XinWenBean) list_view.getItemAtPosition(position);
                        // Opens the item's bodyLink in WebViewActivity through the "url" extra.
                        Intent intent = new Intent().setClass(getActivity(), WebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", data.getLink_url());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                video_adapter_view = item_view;
            }

            return video_adapter_view;
        }
    }
}
