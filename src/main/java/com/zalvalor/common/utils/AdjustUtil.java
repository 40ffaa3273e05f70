package com.zalvalor.common.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class AdjustUtil {
	private static final String TAG = "AdjustUtil";
	
	//when the bottom view does not fit in the window, shrinks the image (keeping its shape) by
	//the part that is cut off, so the bottom view fits
	//params: the layout params to change; the image's own when null
	public static void adjustView(View bottom, View image, ViewGroup.LayoutParams params, Activity activity) {
		int window_height = activity.getWindow().getDecorView().getHeight();
		int[] location = new int[2];
		bottom.getLocationInWindow(location);
		int overflow = location[1] + bottom.getHeight() - window_height;
		int image_height = image.getHeight();
		if (overflow <= 0 || image_height <= 0) {
			return;
		}
		
		Log.d(TAG, "bottom view cut off by " + overflow + "px");
		if (params == null) {
			params = image.getLayoutParams();
		}
		int new_height = Math.max(image_height - overflow, 0);
		params.width = image.getWidth() * new_height / image_height;
		params.height = new_height;
		image.setLayoutParams(params);
	}
}
