/*
 * Builds a strip of tabs over a pager of VideoListFragment pages: page 0 goes with the tab fixed
 * in the layout, and each video message type read from the database adds one more tab and page.
 * The tabs are rebuilt only when the master user found by PersonDAO differs from the one seen
 * last; otherwise the strip is scrolled back to where it was. Checking a tab restyles the tabs,
 * moves the pager and scrolls the strip so the tab can be seen, while swiping the pager checks the
 * group's child at the same index. Group children, video_fragments and the id-to-index map must
 * therefore stay in the same order.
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

public class ListVideoFragment extends Fragment {
	private static final String TAG = "ListVideoFragment";
	/**
	 * Checked tabs get the larger text size and the smaller right padding; the others get the
	 * normal pair.
	 */
	private static final int VIDEO_TAB_TEXT_SIZE_SELECTED = 18; // sp
	private static final int VIDEO_TAB_TEXT_SIZE_NORMAL = 16;   // sp
	private static final int VIDEO_TAB_PADDING_SELECTED = 27;   // dp
	private static final int VIDEO_TAB_PADDING_NORMAL = 31;    // dp
	/**
	 * Space in dp kept at each side of the screen; twice this is taken off the screen width to
	 * give tab_total_width.
	 */
	private static final int VIDEO_TAB_CORNER_WIDTH = 22;


	
    private ViewPager view_pager;
    private RadioGroup radio_group;
    private RadioButton least_radio_button;
    private RadioButton last_radio_button;
    private ArrayList<RadioButton> video_radio_buttons;
    /**
     * Maps a tab's view id to its page index; the layout's own tab always maps to 0.
     */
    private HashMap<Integer,Integer> tab_inflect_map;
	private ArrayList<Fragment> video_fragments;
    private XinWenFragmentPagerAdapter m_adapter;
    private ViewGroup m_view;
    private HorizontalScrollView horizontal_scroll_view;
    private PersonDAO m_person_dao;
    /**
     * User id the tabs were last built for; -1 means not built yet, since updateXinWenTabs uses 0
     * when there is no master.
     */
    private long last_user_id = -1;
    private int tab_total_width = 0;
    /**
     * Horizontal scroll of the tab strip, set when a checked tab had to be brought into view and
     * restored when the view is shown again without a rebuild.
     */
    private int scroll_offset = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video_fragments = new ArrayList<Fragment>();
        video_radio_buttons = new ArrayList<RadioButton>();
        tab_inflect_map = new HashMap<Integer, Integer>();
        m_adapter = new XinWenFragmentPagerAdapter(getChildFragmentManager());
        final int corner_width = SystemUtility.dp2px(getActivity(),VIDEO_TAB_CORNER_WIDTH);
        // Example: on a 1080 px screen where dp2px gives 66 px for the corner, the tabs have 1080
        // - 2*66 = 948 px.
        tab_total_width = SystemUtility.getScreenSize(getActivity()).x - 2* corner_width;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if ( container == null ){
            return null ;
        }
        if ( m_view == null ) {
            m_view = (ViewGroup)inflater.inflate(R.layout.activity_list_xinwen, null) ;
            view_pager = (ViewPager)m_view.findViewById(R.id.news_pager);
            radio_group = (RadioGroup)m_view.findViewById(R.id.xinwen_tab_radio_group);
            least_radio_button = (RadioButton)m_view.findViewById(R.id.xinwen_tab_least);
        	horizontal_scroll_view = (HorizontalScrollView)m_view.findViewById(R.id.xinwen_scroll_view);

            view_pager.setAdapter(m_adapter);
        }
        // Runs on every view creation, so a change of master user since the view was last shown
        // rebuilds the tabs.
        updateXinWenTabs();
        return m_view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set on each start; setting them again replaces the old ones rather than
        // adding more.
        initListeners();
    }

    @Override
    public void onDestroyView() {
        // The kept view is then detached from its parent so onCreateView can return it again.
        super.onDestroyView() ;
        // remove view from parent
        ( (ViewGroup)m_view.getParent() ).removeView(m_view) ;

    }

    private void createRadioButton( String title_name, int index ) {
        XmlResourceParser parser = getActivity().getResources().getXml(R.xml.xinwen_tab);
        int eventType = 0;
        // Skips the prolog so the parser sits on the root element, whose attributes become the
        // button's attribute set; an exception is printed and the loop calls next again.
        while ((eventType != XmlPullParser.START_TAG) && (eventType != XmlPullParser.END_DOCUMENT)){
            try{
                eventType = parser.next();
            }catch(Exception e){e.printStackTrace();}
        }
        AttributeSet as = Xml.asAttributeSet(parser);
        RadioButton xinwen_tab_button = new RadioButton(getActivity(), as);
        // The parser is closed only after the button is built, since the attribute set reads from
        // it.
        parser.close();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        xinwen_tab_button.setText(title_name);
        xinwen_tab_button.setBackgroundResource(R.color.transparent);
        ColorStateList stateList = getActivity().getResources().getColorStateList(R.color.news_tab_text_color);
        if (stateList != null) {
            xinwen_tab_button.setTextColor(stateList);
        }
        // A transparent button drawable hides the radio circle so only the text shows.
        xinwen_tab_button.setButtonDrawable(R.color.transparent);
        xinwen_tab_button.setLayoutParams(params);
        // The id is read only after this add, because RadioGroup gives a child without an id a
        // generated one when it is added.
        radio_group.addView(xinwen_tab_button);
        video_radio_buttons.add(xinwen_tab_button);
        // A tab's view id maps to its page index. Generated ids are small numbers like page
        // indexes, so the way back, page index to tab, is the group's child at that index.
        tab_inflect_map.put(xinwen_tab_button.getId(),index);
    }

    private void updateXinWenTabs(){
        if(m_person_dao == null)
            m_person_dao = new PersonDAO(getActivity());
        long user_id = 0;
        // With no rows or no master, the user id stays 0, and the tabs are built for that case.
        if ( m_person_dao.getCount() > 0 && m_person_dao.getMaster() != null ){
            user_id = m_person_dao.getMaster().m_user_id;
        }
        if(user_id != last_user_id){
        	// Only the buttons made in code are removed; the layout's first tab stays as child 0.
        	for (RadioButton btn : video_radio_buttons){
        		radio_group.removeView(btn);
        	}
            radio_group.setGravity(Gravity.CENTER);
            last_user_id = user_id;
            video_fragments.clear();
            video_radio_buttons.clear();
            tab_inflect_map.clear();
            tab_inflect_map.put(R.id.xinwen_tab_least, 0);
            MessageTypeDAO xinwen_dao = new MessageTypeDAO(getActivity());
            List<MessageTypeDAO.MessageTypeInfo> type_infolist = xinwen_dao.queryByType(MessageTypeDAO.MSG_TYPE_VIDEO);
            // Page 0 goes with the layout's first tab, under message type 100000 and an empty
            // name.
            video_fragments.add(VideoListFragment.getInstance(100000,""));
            least_radio_button.setTextSize(VIDEO_TAB_TEXT_SIZE_SELECTED);
            // Starts at 1 because index 0 is the layout's tab, so page k and the k-th tab share an
            // index. Example: two types A and B give pages 0, 1, 2 and map entries first→0, A→1,
            // B→2.
            int index = 1;
            for(MessageTypeDAO.MessageTypeInfo info : type_infolist){
            	int message_type = info.m_message_type;
                video_fragments.add(VideoListFragment.getInstance(message_type,info.m_name));
            	createRadioButton(info.m_name,index++);
            }
            if(video_radio_buttons.size() > 0){
                last_radio_button = video_radio_buttons.get(video_radio_buttons.size() - 1);
                // The last tab keeps no right padding; onCheckedChanged sets this again after each
                // restyle.
                last_radio_button.setPadding(0, 0, 0, 0);
                // Each added tab's tag is the tab to its left, the first one pointing at the
                // layout's tab; onCheckedChanged gives that left neighbour the selected padding
                // too.
                video_radio_buttons.get(0).setTag(least_radio_button);
                for(int i = 1; i< video_radio_buttons.size(); ++i){
                    video_radio_buttons.get(i).setTag(video_radio_buttons.get(i-1));
                }
            }
            // Because getItemPosition returns POSITION_NONE, this drops all current pages and asks
            // the adapter for the new ones.
            m_adapter.notifyDataSetChanged();
        }
        else{
            // Same user, so the tabs are unchanged and only the saved scroll position is restored.
            horizontal_scroll_view.scrollTo(scroll_offset,0);
        }
    }

    private void initListeners() {
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Padding is converted from dp on each change and applied only to the right side
                // of each tab.
                final int padding_normal = SystemUtility.dp2px(getActivity(),VIDEO_TAB_PADDING_NORMAL);
                final int padding_selected = SystemUtility.dp2px(getActivity(),VIDEO_TAB_PADDING_SELECTED);
                RadioButton selected_button = null;
                if( checkedId != R.id.xinwen_tab_least){
                    least_radio_button.setTextSize(VIDEO_TAB_TEXT_SIZE_NORMAL);
                    least_radio_button.setPadding(0,0,padding_normal, 0);
                }
                else {
                    least_radio_button.setTextSize(VIDEO_TAB_TEXT_SIZE_SELECTED);
                    least_radio_button.setPadding(0,0,padding_selected, 0);
                    selected_button = least_radio_button;
                }
                // Buttons are walked left to right, so a checked tab's left neighbour was already
                // reset earlier in the loop, and the selected padding given to it here is not
                // overwritten.
                for(RadioButton btn:video_radio_buttons){
                    if(btn.getId() != checkedId){
                        btn.setTextSize(VIDEO_TAB_TEXT_SIZE_NORMAL);
                        btn.setPadding(0,0,padding_normal, 0);
                    }
                    else {
                        btn.setTextSize(VIDEO_TAB_TEXT_SIZE_SELECTED);
                        btn.setPadding(0,0,padding_selected, 0);
                        RadioButton other_button = (RadioButton)btn.getTag();
                        other_button.setPadding(0,0,padding_selected, 0);
                        selected_button = btn;
                    }
                }
                last_radio_button.setPadding(0,0,0, 0);
                // Moves the pager to the checked tab's page; when the check came from
                // onPageSelected, the pager is already there.
                int position = tab_inflect_map.get(checkedId);
                view_pager.setCurrentItem(position, true);
                if(selected_button != null){
                    // Scrolls left until the tab's left edge is at the strip's start, or, when its
                    // right edge lies past tab_total_width, scrolls by the overflow. Example: a
                    // right edge at 1100 with 948 available gives scroll_offset 152.
                    if(selected_button.getLeft() < scroll_offset){
                        scroll_offset = selected_button.getLeft();
                        horizontal_scroll_view.scrollTo(scroll_offset,0);
                    }
                    else if(selected_button.getRight() > tab_total_width){
                        scroll_offset = selected_button.getRight() - tab_total_width;
                        horizontal_scroll_view.scrollTo(scroll_offset,0);
                    }
                }

            }
        });
        view_pager.setOnPageChangeListener(new XinWenPageChangedListener()) ;
    }

    class XinWenPageChangedListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
            // Clamps the page index to 0 .. size-1 before looking up its tab.
            if( i < 0 ){
                i = 0;
            }
            else if( i >= video_fragments.size() ){
                i = video_fragments.size() - 1 ;
            }
            // Child i is the tab for page i, since the layout's tab is child 0 and added tabs
            // follow in page order; checking an id that is already checked does nothing, so tab
            // and pager stop triggering each other.
            int resource_id = radio_group.getChildAt(i).getId();
            radio_group.check(resource_id);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Serves video_fragments to the pager by position; its count follows that list, so it must be
     * notified after each rebuild.
     */
    class XinWenFragmentPagerAdapter extends FragmentPagerAdapter {

        public XinWenFragmentPagerAdapter( FragmentManager fm ) {
            super(fm);
        }

        @Override
        public Fragment getItem( int i ) {
            Fragment f ;
            // Out-of-range positions give null instead of throwing.
            if ( i < 0 || i >= video_fragments.size() ){
                f = null ;
            } else {
                f = video_fragments.get(i) ;
            }
            return f ;
        }

        @Override
        public int getCount() {
            return video_fragments.size() ;
        }

        // A rebuild makes new pages, so the old ones are dropped, and each page is kept under its
        // own id rather than its position.
        @Override
        public int getItemPosition( Object object ) {
            return POSITION_NONE ;
        }

        @Override
        public long getItemId( int i ) {
            return video_fragments.get(i).hashCode() ;
        }

    }
}
