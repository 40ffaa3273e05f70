package com.zalvalor.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file ("config"). The gesture lock keeps its own
 * "lock" file and does not go through here.
 */
public class PreferenceUtility {
	private static final String PREFERENCE_NAME = "config";
	
	public static void saveData(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}
	
	public static void saveData(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}
	
	//0 when the key is absent
	public static long getLongData(Context context, String key) {
		return getPreferences(context).getLong(key, 0);
	}
	
	//"" when the key is absent
	public static String getStringData(Context context, String key) {
		return getStringData(context, key, "");
	}
	
	public static String getStringData(Context context, String key, String default_value) {
		return getPreferences(context).getString(key, default_value);
	}
	
	public static void clearData(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
