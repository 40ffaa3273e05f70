/*
 * Hosts the app's five main sections as fragments in a pager, switched by a bottom radio-button
 * tab bar, with account, scan and today buttons in a custom action bar. index_map must be filled
 * before initViews and the listeners run, because they all translate between page positions and
 * button ids through it. A tab check moves the pager, and a page change re-checks the tab and
 * swaps the top buttons, which keeps the two in step. The account tab and the account button both
 * require a stored account first.
 */
package com.zalvalor.mobileapp.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.common.ui.NoTouchViewPager;
import com.zalvalor.common.ui.XListView;
import com.zalvalor.common.ui.XWebView;
import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.common.utils.SystemUtility;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.fragments.ActivitiesFragment;
import com.zalvalor.mobileapp.fragments.ListVideoFragment;
import com.zalvalor.mobileapp.fragments.ListXinWenFragment;
import com.zalvalor.mobileapp.fragments.MoreFragment;
import com.zalvalor.mobileapp.fragments.PersonalCenterFragment;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.HashMap;

public class TabsMainActivity extends FragmentActivity{

    private static final String TAG = "TabsMainActivity";
    private ViewPager section_pages;
    private ViewGroup m_view;
    private RadioGroup tab_radio_group;
    private ImageButton account_button;
    private Button today_button;
    private ImageButton scanning_button;
    /**
     * One map serves both directions, position to button id and button id to position; the keys
     * can share it only because generated resource ids never fall in the range 0 to 4.
     */
    private HashMap<Integer, Integer> index_map;
    private Fragment[] section_page_views;
    private PersonDAO m_person_dao;
    private static final int PAGE_SUM = 5;
    private static final int RADIO_IMAGE_HEIGHT = 26;   // 改变顶部tab页图标大小


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check Version (update if possible)
        new JBossInterface.CheckVersion(this, false).execute();

        // 页面序号与导航按钮id的双向映射
        index_map = new HashMap<Integer, Integer>();
        index_map.put(0, R.id.homepage_radio_button);
        index_map.put(R.id.homepage_radio_button, 0);
        index_map.put(1, R.id.video_radio_button);
        index_map.put(R.id.video_radio_button, 1);
        index_map.put(2, R.id.activities_radio_button);
        index_map.put(R.id.activities_radio_button, 2);
        index_map.put(3, R.id.account_radio_button);
        index_map.put(R.id.account_radio_button, 3);
        index_map.put(4, R.id.more_radio_button);
        index_map.put(R.id.more_radio_button, 4);


        initViews();
        addListeners();

        // 判断消息通知跳转到哪个页面
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The TargetPage extra is passed to check as a button id, so senders must put one
                // of the tab button ids there; the checked-change listener registered by
                // addListeners then moves the pager to that page.
                int target_page = bundle.getInt("TargetPage");
                tab_radio_group.check(target_page);
            }
        }
    }

    private void initViews() {

        m_view = (ViewGroup)getLayoutInflater().inflate(R.layout.activity_tabs_main, null);
        section_page_views = new Fragment[PAGE_SUM];

        for (int i = 0; i < PAGE_SUM; i++) {
            // Each position gets its fragment through its button id, so page order follows the
            // entries in index_map; positions 0 to 4 each match one case.
            switch (index_map.get(i)) {
                case R.id.homepage_radio_button:
                    section_page_views[i] = new ListXinWenFragment();
                    break;
                case R.id.video_radio_button:
                    section_page_views[i] = new ListVideoFragment();
                    break;
                case R.id.activities_radio_button:
                    section_page_views[i] = new ActivitiesFragment();
                    break;
                case R.id.account_radio_button:
                    section_page_views[i] = new PersonalCenterFragment();
                    break;
                case R.id.more_radio_button:
                    section_page_views[i] = new MoreFragment();
                    break;
                default:
                    break;
            }
        }

        tab_radio_group = (RadioGroup)m_view.findViewById(R.id.tab_buttons_group);

        // 修改导航图标的大小
        int radio_buttons[] = new int[PAGE_SUM];

        for (int i = 0; i < PAGE_SUM; i++) {
            radio_buttons[i] = index_map.get(i);
        }

        int radio_image_height = SystemUtility.dp2px(this, RADIO_IMAGE_HEIGHT);
        for (int id: radio_buttons) {
            RadioButton btn = (RadioButton)m_view.findViewById(id);
            Drawable drawable[] = btn.getCompoundDrawables();
            // Index 1 is the top icon, and only its height changes, to RADIO_IMAGE_HEIGHT dp in
            // pixels, with left, top and right kept: bounds of (0, 0, 60, 60) with a height of 52
            // become (0, 0, 60, 52). setCompoundDrawables uses these bounds as they are.
            Rect rect = drawable[1].getBounds();
            rect.set(rect.left, rect.top, rect.right, rect.top + radio_image_height);
            drawable[1].setBounds(rect);
            btn.setCompoundDrawables(drawable[0], drawable[1], drawable[2], drawable[3]);
        }

        section_pages = (NoTouchViewPager)m_view.findViewById(R.id.section_pages);
        setContentView(m_view);
        section_pages.setAdapter(new SectionPagesAdapter(getSupportFragmentManager()));

        // getActionBar gives null when the theme has no action bar; the three top buttons then
        // stay null, which switchTopButtons and addListeners check for.
        ActionBar action_bar = getActionBar();
        if (action_bar != null) {
            action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            action_bar.setCustomView(R.layout.action_bar);
            account_button = (ImageButton)action_bar.getCustomView().findViewById(R.id.account_button);
            scanning_button=(ImageButton) action_bar.getCustomView().findViewById(R.id.scanning_button);
            today_button=(Button)action_bar.getCustomView().findViewById(R.id.today_button);
        }

        // 切换顶部工具栏按钮
        switchTopButtons(R.id.homepage_radio_button);


        // 首次进入时显示测试版提示
        if (PreferenceUtility.getLongData(this, "ShowBetaTip") != 1L) {
            // The flag is saved before the dialog shows, so the beta notice appears on the first
            // run only, even if it is never confirmed.
            PreferenceUtility.saveData(this, "ShowBetaTip", 1L);
            AlertDialog.Builder builder = new AlertDialog.Builder(TabsMainActivity.this);
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.beta_tips).setCancelable(false)
                    .setPositiveButton(R.string.confirm_2, null)
                    .show();
        }
    }

    // 切换顶部按钮
    private void switchTopButtons(int radio_button_id) {
        // News and video pages show account and scan, the activities page shows only today, and
        // every other page hides all three; nothing happens when the action bar was missing.
        if (account_button != null && scanning_button != null && today_button!=null) {
            switch(radio_button_id) {
                case R.id.homepage_radio_button:
                case R.id.video_radio_button:
                    account_button.setVisibility(View.VISIBLE);
                    today_button.setVisibility(View.GONE);
                    scanning_button.setVisibility(View.VISIBLE);
                    break;
                case R.id.activities_radio_button:
                    account_button.setVisibility(View.GONE);
                    today_button.setVisibility(View.VISIBLE);
                    scanning_button.setVisibility(View.GONE);
                    break;
                default :
                    scanning_button.setVisibility(View.GONE);
                    account_button.setVisibility(View.GONE);
                    today_button.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void addListeners() {
        m_person_dao = new PersonDAO(this);
        tab_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Position of the last accepted tab, used as the fallback when the account tab is
            // refused; it starts at the first page.
            private int pre_index = 0;
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int index = index_map.get(i);
                // The position is mapped back to a button id to spot the account tab. With no
                // account, judgeIfShowAddAccountView has already opened the add-account screen,
                // and index is reused to hold the previous tab's button id; re-checking it calls
                // this listener again, which then takes the else branch.
                if (index_map.get(index) == R.id.account_radio_button && judgeIfShowAddAccountView()) {
                    index = index_map.get(pre_index);
                    tab_radio_group.check(index);
                } else {
                    pre_index = index;
                    // This fires onPageSelected, which re-checks the same button; RadioGroup
                    // ignores a check of the current id and ViewPager ignores a move to the
                    // current page, so the two listeners don't loop.
                    section_pages.setCurrentItem(index, true);
                }
            }
        });

        section_pages.setOnPageChangeListener(new SectionPagesChangeListener());

        if (account_button != null) {
            account_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!judgeIfShowAddAccountView()) {
                        Intent intent = new Intent();
                        intent.setClass(TabsMainActivity.this, AccountManageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
        }

        if(today_button!=null){
            today_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //android调用js

                    try {
                        // The second visible child of the activities page's list holds the web
                        // view, whose LocationToday function is run through a javascript: URL. Any
                        // exception, such as the page view not existing yet, is caught and the tap
                        // does nothing.
                        if (section_page_views[index_map.get(R.id.activities_radio_button)] != null) {
                            View page=section_page_views[index_map.get(R.id.activities_radio_button)].getView();
                            XListView lView = (XListView) page.findViewById(R.id.activities_web_view);
                            View wvItem = lView.getChildAt(1);
                            XWebView wView = (XWebView) wvItem.findViewById(R.id.item_x_webview);
                            wView.loadUrl("javascript:JSObj.LocationToday()");
                        }
                    }
                    catch (Exception e) {
                    }
                }
            });
        }

        if( scanning_button!=null){
            scanning_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserTrackAnalysis.click(TabsMainActivity.this, "QrCode1");

                    Intent intent2 = new Intent();
                    intent2.setClass(TabsMainActivity.this, QRCodePreActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent2);
                }
            });
        }

    }

    // 切换导航栏按钮 只获取top index
    class SectionPagesChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {

            // The position is clamped into 0 to PAGE_SUM - 1 because index_map holds only those
            // positions and a missing key would unbox null. Tab taps update the top buttons only
            // through this path.
            if (i < 0) {
                i = 0;
            } else if (i >= PAGE_SUM){
                i = PAGE_SUM - 1;
            }

            int radio_button_id = index_map.get(i);
            // 切换顶部按钮
            switchTopButtons(radio_button_id);

            tab_radio_group.check(radio_button_id);

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Serves the prebuilt fragments by position; the page count is fixed at PAGE_SUM.
     */
    class SectionPagesAdapter extends FragmentPagerAdapter {

        public SectionPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_SUM;
        }

        @Override
        public Fragment getItem(int i) {
            return section_page_views[i];
        }
    }

    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Two back presses within 2000 ms quit: a press at t shows the toast and stores t, one
            // at t + 1500 finishes and ends the process, and one at t + 2500 shows the toast
            // again. exitTime starts at 0, so the first press always shows the toast.
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                Toast toast =
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                exitTime = System.currentTimeMillis();
            }
            else
            {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 判断当前是否有账号，没账号显示绑定账号页面
     */
    private boolean judgeIfShowAddAccountView() {
        // Returns true after a toast and opening AddAccountActivity when PersonDAO counts no
        // account, and callers then don't proceed; otherwise returns false.
        if (m_person_dao.getCount() == 0) {
            SimpleToast.show(this, getResources().getString(R.string.please_bind_your_account_first));
            Intent intent = new Intent().setClass(this,AddAccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return false;
    }


}
