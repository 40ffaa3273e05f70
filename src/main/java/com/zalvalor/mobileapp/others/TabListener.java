package com.zalvalor.mobileapp.others;

import android.app.ActionBar;
import android.app.FragmentTransaction;

import com.zalvalor.mobileapp.activity.MainActivity;

/**
 * Action bar tab listener for MainActivity. A selected tab moves the activity's pager to the page
 * at the tab's position; reselecting or leaving a tab does nothing.
 */
public class TabListener implements ActionBar.TabListener {
    private MainActivity m_activity;

    public TabListener(MainActivity activity) {
        m_activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        m_activity.onTabSelected(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
