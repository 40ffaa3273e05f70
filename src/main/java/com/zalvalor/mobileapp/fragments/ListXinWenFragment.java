/*
 * Builds a news screen of horizontal radio-button tabs over a ViewPager, one page per news message
 * type stored for the current master user. onCreateView inflates the view once and keeps it, then
 * updateXinWenTabs rebuilds the tabs, page list and id-to-page map whenever the stored user
 * changes. createRadioButton adds each tab to the group and records its page index. initListeners,
 * run on every start, links the two controls: checking a tab restyles the tabs, moves the pager
 * and scrolls the strip, and swiping a page checks the tab at that page's index.
 */
package com.zalvalor.mobileapp.fragments;

import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalvalor.common.utils.SystemUtility;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ListXinWenFragment extends Fragment {

    private static final String TAG = "ListXinWenFragment";
    private RadioButton least_radio_button;
    private RadioButton last_radio_button;
    private HorizontalScrollView horizontal_scroll_view;
    private ViewPager view_pager;
    private ViewGroup m_view;
    private RadioGroup radio_group;
    private ArrayList<Fragment> xinwen_fragments;
    private ArrayList<RadioButton> xinwen_radio_buttons;
    /**
     * Maps each radio button id to its page index. Generated ids are small numbers like page
     * indexes, so the way back, page index to button, is the group's child at that index.
     */
    private HashMap<Integer, Integer> tab_inflect_map;

    private XinWenFragmentPagerAdapter m_adapter;

    /**
     * Starts at -1, which no lookup in updateXinWenTabs yields (it gives 0 or a stored user id),
     * so the first call always builds the tabs.
     */
    private long last_user_id = -1;
    /**
     * Pixel width the tab strip can show before a tab counts as off screen; set once in onCreate.
     */
    private int tab_total_width = 0;
    /**
     * Current horizontal scroll of the tab strip, kept so it can be restored when the view is
     * shown again for the same user.
     */
    private int scroll_offset = 0;
    private PersonDAO m_person_dao;

    private static final int XINWEN_TAB_CORNER_WIDTH = 22; // dp
    private static final int XINWEN_TAB_PADDING_NORMAL = 31; // dp
    private static final int XINWEN_TAB_PADDING_SELECTED = 27; // dp

    private static final int XINWEN_TAB_TEXT_SIZE_NORMAL = 16; // sp
    private static final int XINWEN_TAB_TEXT_SIZE_SELECTED = 18; // sp
    /**
     * 初始化xinwen_radio_buttons
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xinwen_fragments = new ArrayList<>();
        xinwen_radio_buttons = new ArrayList<>();
        tab_inflect_map = new HashMap<>();
        m_adapter = new XinWenFragmentPagerAdapter(getChildFragmentManager());
        // Screen width minus both corner margins; for example a 1080 px screen at density 3 gives
        // 1080 - 66 * 2 = 948 px.
        tab_total_width = SystemUtility.getScreenSize(getActivity()).x
                - SystemUtility.dp2px(getActivity(), XINWEN_TAB_CORNER_WIDTH) * 2;
    }

    /**
     * 创建view，并初始化其内部的控件，控制信息的source来自于Person数据库
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No container means there is nowhere to show the view, so no view is made.
        if (container == null) {
            return null;
        }
        // The view is inflated with no parent and reused across view recreations, so its widgets
        // and the pager adapter are bound only the first time.
        if (m_view == null) {
            m_view = (ViewGroup) inflater.inflate(R.layout.activity_list_xinwen, null);
            view_pager = ((ViewPager) m_view.findViewById(R.id.news_pager));
            radio_group = (RadioGroup) m_view.findViewById(R.id.xinwen_tab_radio_group);
            least_radio_button = (RadioButton) m_view.findViewById(R.id.xinwen_tab_least);
            horizontal_scroll_view = (HorizontalScrollView) m_view.findViewById(R.id.xinwen_scroll_view);
            view_pager.setAdapter(m_adapter);
        }
        updateXinWenTabs();
        return m_view;
    }

    /**
     * 注册选项卡和页面切换的监听
     */
    @Override
    public void onStart() {
        super.onStart();
        initListeners();
    }

    /**
     * Detaches the kept view from its old parent so the next onCreateView can return it and have
     * it attached again without an error.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) m_view.getParent()).removeView(m_view);
    }

    /**
     * 用于创建RadioButton，包括写属性，color，gravity，name，backgroud，text_color，layout_params等属性
     *
     * @param: tab_name 选项卡名称
     * @param: index 对应的页面序号
     */
    private void createRadioButton(String tab_name, int index) {
        XmlResourceParser parser = getActivity().getResources().getXml(R.xml.xinwen_tab);

        int parser_type = 0;
        // Starts from START_DOCUMENT (0) and advances to the first START_TAG, so the AttributeSet
        // made below reads the attributes of the XML root element; reaching END_DOCUMENT also
        // stops the loop.
        while (parser_type != XmlPullParser.END_DOCUMENT && parser_type != XmlPullParser.START_TAG) {
            try {
                parser_type = parser.next();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AttributeSet attributeSet = Xml.asAttributeSet(parser);
        // The parser is closed only after the button has read its attributes from it.
        RadioButton radio_button = new RadioButton(getActivity(), attributeSet);
        parser.close();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        radio_button.setText(tab_name);

        radio_button.setBackgroundResource(R.color.transparent);

        ColorStateList color_state_list = getActivity().getResources().getColorStateList(
                R.color.news_tab_text_color);
        if (color_state_list != null) {
            radio_button.setTextColor(color_state_list);
        }

        radio_button.setButtonDrawable(R.color.transparent);
        radio_button.setLayoutParams(params);

        radio_group.addView(radio_button);

        xinwen_radio_buttons.add(radio_button);

        // mark index to view page
        tab_inflect_map.put(radio_button.getId(), index);
        // Ids are read only after addView, because RadioGroup gives an id to a RadioButton child
        // that has none when it is added.
    }

    /**
     * 更新新闻选项卡
     * message type要有index,name的属性
     */
    private void updateXinWenTabs() {
        // Created lazily here because this method first runs from onCreateView, after onCreate.
        if (m_person_dao == null) {
            m_person_dao = new PersonDAO(getActivity());
        }
        // Stays 0 when there is no person or no master, so "no user" is tracked like any other
        // user id.
        long user_id = 0;

        if (m_person_dao.getCount() > 0 && m_person_dao.getMaster() != null) {
            user_id = m_person_dao.getMaster().m_user_id;
        }

        // A different user means a different set of message types, so every dynamic tab, page and
        // map entry is discarded and rebuilt; the fixed "least" tab stays in the layout.
        if (user_id != last_user_id) { // if user_id is different
            for (RadioButton radio_button : xinwen_radio_buttons) {
                radio_group.removeView(radio_button);
            }
            radio_group.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            last_user_id = user_id;

            xinwen_fragments.clear();
            xinwen_radio_buttons.clear();

            tab_inflect_map.clear();
            // The fixed tab always leads to page 0; the generated tabs take pages 1 and up in
            // query order.
            tab_inflect_map.put(R.id.xinwen_tab_least, 0);

            MessageTypeDAO dao = new MessageTypeDAO(getActivity());
            List<MessageTypeDAO.MessageTypeInfo> list = dao.queryByType(MessageTypeDAO.MSG_TYPE_XINWEN);
            // Page 0 belongs to the fixed tab and is created with its own fixed arguments rather
            // than a stored message type.
            xinwen_fragments.add(XinWenListFragment.getInstance(100000, ""));
            least_radio_button.setTextSize(XINWEN_TAB_TEXT_SIZE_SELECTED);
            int index = 1;
            for (MessageTypeDAO.MessageTypeInfo info:list){
                xinwen_fragments.add(XinWenListFragment.getInstance(info.m_message_type,info.m_name));
                createRadioButton(info.m_name,index++);
            }

            if (list.size() > 0) {
                last_radio_button = xinwen_radio_buttons.get(xinwen_radio_buttons.size() - 1);
                last_radio_button.setPadding(0, 0, 0, 0);
                // Each generated tab is tagged with the tab to its left (the first with the fixed
                // tab), so the checked listener can restyle a tab's left neighbour. With three
                // types the tags are B1 to least, B2 to B1, B3 to B2.
                xinwen_radio_buttons.get(0).setTag(least_radio_button);
                for (int i = 1; i < xinwen_radio_buttons.size(); ++i) {
                    xinwen_radio_buttons.get(i).setTag(xinwen_radio_buttons.get(i - 1));
                }
            }
            // Lets the ViewPager pick up the rebuilt pages.
            m_adapter.notifyDataSetChanged();
        } else {
            // Same user: the tabs are kept, and only the remembered scroll position is put back.
            horizontal_scroll_view.scrollTo(scroll_offset, 0);
        }
    }

    /**
     * 主要实现xinwen_scroll_view的滑动，屏幕尺寸的判断，居中等操作
     */
    private void initListeners() {
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int padding_normal = SystemUtility.dp2px(getActivity(), XINWEN_TAB_PADDING_NORMAL);
                int padding_selected = SystemUtility.dp2px(getActivity(), XINWEN_TAB_PADDING_SELECTED);

                RadioButton select_button = null;

                // The fixed tab is not in xinwen_radio_buttons, so it is styled separately before
                // the loop.
                if (checkedId != R.id.xinwen_tab_least) {
                    least_radio_button.setTextSize(XINWEN_TAB_TEXT_SIZE_NORMAL);
                    least_radio_button.setPadding(0, 0, padding_normal, 0);
                } else {
                    least_radio_button.setTextSize(XINWEN_TAB_TEXT_SIZE_SELECTED);
                    least_radio_button.setPadding(0, 0, padding_selected, 0);
                    select_button = least_radio_button;
                }
                // The left neighbour of the checked tab always comes earlier in the list (or is
                // the fixed tab, styled above), so the loop has already set its normal padding and
                // setting the selected padding on it here is not undone later.
                for (RadioButton radio_button : xinwen_radio_buttons) {
                    if (radio_button.getId() != checkedId) {
                        radio_button.setTextSize(XINWEN_TAB_TEXT_SIZE_NORMAL);
                        radio_button.setPadding(0, 0, padding_normal, 0);
                    } else {
                        radio_button.setTextSize(XINWEN_TAB_TEXT_SIZE_SELECTED);
                        radio_button.setPadding(0, 0, padding_selected, 0);
                        RadioButton neighbors = (RadioButton) radio_button.getTag();
                        neighbors.setPadding(0, 0, padding_selected, 0);
                        select_button = radio_button;
                    }
                }
                // Runs after the loop so the last tab always ends with no padding, whatever the
                // loop set on it.
                last_radio_button.setPadding(0, 0, 0, 0);

                // Every checkable id was put in the map by updateXinWenTabs, so the lookup maps
                // the checked tab to its page.
                int page_index = tab_inflect_map.get(checkedId);
                view_pager.setCurrentItem(page_index, true);
                if (select_button != null) {
                    // Keeps the selected tab in view. If its left edge is before the current
                    // offset, the strip scrolls to that edge; if its right edge is past the
                    // visible width, the strip scrolls by the overflow. With a width of 948 and a
                    // right edge of 1100 the offset becomes 152.
                    if (select_button.getLeft() < scroll_offset) {
                        scroll_offset = select_button.getLeft();
                        horizontal_scroll_view.scrollTo(scroll_offset, 0);
                    } else if (select_button.getRight() > tab_total_width) {
                        scroll_offset = select_button.getRight() - tab_total_width;
                        horizontal_scroll_view.scrollTo(scroll_offset, 0);
                    }
                }
            }
        });
        view_pager.setOnPageChangeListener(new XinWenPageChangedListener());
    }

    /**
     * 用来定于ViewPager的page_changed内部方法
     */
    class XinWenPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Clamps the position into 0..pages-1 before it is used as a child index of the group.
            int i = position;
            if (i < 0) {
                i = 0;
            } else if (i >= xinwen_fragments.size()) {
                i = xinwen_fragments.size() - 1;
            }
            i = radio_group.getChildAt(i).getId();
            radio_group.check(i);
        }

        // 分别为对应当前点位置 当前点所占百分比 当前点偏移像素距离
        @Override
        public void onPageScrolled(int position, float offset, int offset_pixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * ViewPager的Fragment适配器
     */
    class XinWenFragmentPagerAdapter extends FragmentPagerAdapter {

        public XinWenFragmentPagerAdapter(FragmentManager fragment_manager) {
            super(fragment_manager);
        }

        /**
         * Returns null for a position outside the page list.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            if (i >= 0 && i < xinwen_fragments.size()) {
                fragment = xinwen_fragments.get(i);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return xinwen_fragments.size();
        }

        /**
         * A rebuild makes new pages, so the old ones are dropped, and each page is kept under its
         * own id rather than its position.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Each fragment's own hash is its id, so a newly built page gets a different id from the
         * page it replaces at the same position.
         */
        @Override
        public long getItemId(int i) {
            return xinwen_fragments.get(i).hashCode();
        }
    }
}
