/*
 * Shows a short toast from either literal text or a string resource id.
 */
package com.zalvalor.common.global;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast.
 */
public class SimpleToast {
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void show(Context context, int res_id) {
		Toast.makeText(context, res_id, Toast.LENGTH_SHORT).show();
	}
}
