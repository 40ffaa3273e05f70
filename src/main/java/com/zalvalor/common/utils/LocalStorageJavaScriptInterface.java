package com.zalvalor.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The "LocalStorage" object that web pages get: items kept in the app's own preferences file.
 */
public class LocalStorageJavaScriptInterface {
	private static final String TAG = "LocalStorage";
	private static final String PREFERENCE_NAME = "local_storage";
	
	private SharedPreferences m_preferences;
	
	public LocalStorageJavaScriptInterface(Activity activity) {
		m_preferences = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	//null when there is no such item
	@JavascriptInterface
	public String getItem(String key) {
		return m_preferences.getString(key, null);
	}
	
	@JavascriptInterface
	public void setItem(String key, String value) {
		Log.d(TAG, "setItem " + key);
		m_preferences.edit().putString(key, value).commit();
	}
	
	@JavascriptInterface
	public void removeItem(String key) {
		m_preferences.edit().remove(key).commit();
	}
	
	@JavascriptInterface
	public void clear() {
		m_preferences.edit().clear().commit();
	}
}
