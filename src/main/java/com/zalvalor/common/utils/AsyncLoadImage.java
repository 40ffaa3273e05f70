package com.zalvalor.common.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Loads an image from its url into an ImageView, through the files kept in the cache directory.
 * Callers ask needDownload() first and execute() only when it answers true.
 */
public class AsyncLoadImage extends AsyncTask<Void, Void, Uri> {
	private static final String TAG = "AsyncLoadImage";
	
	private ImageView m_image_view;
	private String m_url;
	private File m_cache_dir;
	
	public AsyncLoadImage(ImageView image_view, String url) {
		m_image_view = image_view;
		m_url = url;
		m_cache_dir = image_view.getContext().getCacheDir();
	}
	
	//false for an empty url, and for an image already in the cache (which is shown at once);
	//true otherwise
	public boolean needDownload() {
		if (TextUtils.isEmpty(m_url)) {
			return false;
		}
		Uri uri = HttpHelper.checkFileExist(m_url, m_cache_dir);
		if (uri != null) {
			m_image_view.setImageURI(uri);
			return false;
		}
		return true;
	}
	
	@Override
	protected Uri doInBackground(Void... params) {
		try {
			return HttpHelper.downloadUrl2Image(m_url, m_cache_dir);
		} catch (IOException e) {
			Log.d(TAG, "download failed: " + m_url);
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Uri uri) {
		if (uri != null) {
			m_image_view.setImageURI(uri);
		}
	}
}
