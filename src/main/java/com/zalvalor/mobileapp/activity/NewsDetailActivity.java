/*
 * Opens a news item passed as a JSON string in the "value" extra: when the JSON holds title,
 * summary and bodyLink, the link goes to WebViewActivity and this screen closes, otherwise it
 * shows its own layout.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalvalor.mobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInfo runs before setContentView, so a successful redirect finishes the activity
		// before any layout is set.
		getInfo();
		setContentView(R.layout.activity_news_detail);

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		}
		return res ? true : super.onOptionsItemSelected(item);
	}

	private void getInfo(){
		Bundle bundle = getIntent().getExtras();
		String value = bundle.getString("value");
		String bodyLink = "";
		try {
			JSONObject obj = new JSONObject(value);
			// title and summary must be present for the link to be used
			obj.getString("title");
			obj.getString("summary");
			bodyLink = obj.getString("bodyLink");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// bodyLink stays empty when parsing fails or any of the three keys is missing, which keeps
		// this screen open.
		if (!bodyLink.isEmpty()) {
			Intent intent = new Intent();
			intent.setClass(NewsDetailActivity.this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle data = new Bundle();
			data.putString("url", bodyLink);
			intent.putExtras(data);
			startActivity(intent);
			finish();
		}

	}
	
}
