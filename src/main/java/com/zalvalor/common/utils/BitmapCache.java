/*
 * Keeps decoded bitmaps by url in memory for Volley, evicting the least recently used once their
 * bytes pass 10 MiB.
 */
package com.zalvalor.common.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache over an in-memory LRU of bitmaps, sized by bytes.
 */
public class BitmapCache implements ImageLoader.ImageCache {
	private static final int MAX_SIZE = 10 * 1024 * 1024;
	
	private LruCache<String, Bitmap> m_cache;
	
	public BitmapCache() {
		m_cache = new LruCache<String, Bitmap>(MAX_SIZE) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts bytes, not entries: a 100 x 100 ARGB_8888 bitmap has 400-byte rows, so it
				// counts 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}
	
	@Override
	public Bitmap getBitmap(String url) {
		return m_cache.get(url);
	}
	
	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		m_cache.put(url, bitmap);
	}
}
