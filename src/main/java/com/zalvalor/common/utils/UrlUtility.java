/*
 * Splits a URL's query into a map from each name to its values, URL-decoding both as UTF-8; names
 * keep their first-seen order, and a repeated name collects its values in the order they appear.
 */
package com.zalvalor.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlUtility {
	//the url's query parameters, URL-decoded, each name with its values in order
	public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		String query = url.getQuery();
		if (query == null) {
			return params;
		}
		
		for (String pair : query.split("&")) {
			int index = pair.indexOf("=");
			// A pair with no '=', or one that starts with '=', keeps its raw, undecoded text as
			// the key and adds a null value, so "flag" maps to [null].
			String key = index > 0 ? URLDecoder.decode(pair.substring(0, index), "UTF-8") : pair;
			String value = index > 0 ? URLDecoder.decode(pair.substring(index + 1), "UTF-8") : null;
			List<String> values = params.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(key, values);
			}
			values.add(value);
		}
		return params;
	}
}
