package com.zalvalor.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class LvHeightUtil {
	//gives a list nested in another list the height of all its rows and dividers, so it shows
	//whole inside its parent row
	public static void setListViewHeightBasedOnChildren(ListView list_view) {
		ListAdapter adapter = list_view.getAdapter();
		if (adapter == null) {
			return;
		}
		
		int total_height = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, list_view);
			item.measure(0, 0);
			total_height += item.getMeasuredHeight();
		}
		
		ViewGroup.LayoutParams params = list_view.getLayoutParams();
		params.height = total_height + list_view.getDividerHeight() * Math.max(count - 1, 0);
		list_view.setLayoutParams(params);
	}
}
