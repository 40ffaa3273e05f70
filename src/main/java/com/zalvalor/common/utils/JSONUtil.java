package com.zalvalor.common.utils;

import org.json.JSONObject;

/**
 * Reads a value of a JSONObject, or the given default when the key is absent or holds another
 * type.
 */
public class JSONUtil {
	public static boolean getBoolean(JSONObject object, String key, boolean default_value) {
		Object value = object.opt(key);
		return value instanceof Boolean ? (Boolean) value : default_value;
	}
	
	public static String getString(JSONObject object, String key, String default_value) {
		Object value = object.opt(key);
		return value instanceof String ? (String) value : default_value;
	}
	
	public static long getLong(JSONObject object, String key, long default_value) {
		Object value = object.opt(key);
		return value instanceof Number ? ((Number) value).longValue() : default_value;
	}
}
