/*
 * Follows the launch path: the first WelcomeActivity start opens the guide, and tapping its last
 * page starts the welcome screen again. A later start waits at least two seconds, then opens the
 * main screen with its five tab buttons.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.zalvalor.mobileapp.activity.GuideActivity;
import com.zalvalor.mobileapp.activity.TabsMainActivity;
import com.zalvalor.mobileapp.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartShowsGuideAndLaterStartOpensTabs() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent guide = nextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

		// tapping the last guide page starts the app again
		GuideActivity guide_activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		ViewPager pages = (ViewPager) guide_activity.findViewById(R.id.guidePages);
		// setCurrentItem without smooth scrolling jumps to index 3. Every child is then clicked
		// because the pager's child order need not match its page order.
		pages.setCurrentItem(3, false);
		for (int i = 0; i < pages.getChildCount(); i++)
			pages.getChildAt(i).performClick();
		assertEquals(WelcomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		long started = System.currentTimeMillis();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent tabs = nextStartedActivity();
		assertEquals(TabsMainActivity.class.getName(), tabs.getComponent().getClassName());
		// The second start goes to the tabs, and the elapsed time shows the welcome screen holds
		// for at least 2000 ms first.
		assertEquals(true, System.currentTimeMillis() - started >= 2000);

		TabsMainActivity tabs_activity = Robolectric.buildActivity(TabsMainActivity.class, tabs).setup().get();
		assertEquals(5, ((RadioGroup) tabs_activity.findViewById(R.id.tab_buttons_group)).getChildCount());
	}
}
