/*
 * Binds a list of XinWenBean items to rows of a given layout, each row showing a title and a
 * network image. getView reuses or inflates a row, then findViews stores the row's child views in
 * a VideoViews tag, then loadData fills them from the item. The views field carries that holder
 * from findViews to loadData, so the two must run in that order. Images are fetched through an
 * ImageLoader built over a Volley queue kept in a static field.
 */
package com.zalvalor.mobileapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zalvalor.common.utils.BitmapCache;
import com.zalvalor.mobileapp.Data.XinWenBean;
import com.zalvalor.mobileapp.R;

import java.util.List;

public class VideoListAdapter extends ArrayAdapter<XinWenBean>
{

	private LayoutInflater mInflater;
	/**
	 * Holder of the row being bound. Every getView call overwrites it, so it is valid only between
	 * findViews and loadData of that same call.
	 */
	private VideoViews views;
	private int layoutID;
	private static RequestQueue queue;
	private ImageLoader imageLoader;

	public VideoListAdapter(Context context, int id,
							List<XinWenBean> infos)
	{
		super(context, id, infos);
		mInflater = LayoutInflater.from(context);
		layoutID = id;
		// The adapters share one Volley queue, made once with the application context, so no
		// dispatcher threads are left behind. Each builds its own image loader, so the BitmapCache
		// is shared only among this adapter's rows.
		if (queue == null)
			queue = Volley.newRequestQueue(context.getApplicationContext());
		imageLoader = new ImageLoader(queue, new BitmapCache());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(layoutID, null);
		}
		XinWenBean info = getItem(position);
		// A null item skips binding, and the row is returned unchanged.
		if(info != null)
		{
			findViews(convertView);
			try
			{
				loadData(info);
			} catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		return convertView;
	}

	private void findViews(View convertView)
	{
		// A row without a tag has not been set up yet. Its children are looked up once and kept in
		// the tag, so later reuse of the row skips findViewById.
		if(convertView.getTag() == null)
		{
			views = new VideoViews();
			views.title_view = (TextView) convertView.findViewById(R.id.item_video_title);
			views.image_view = (NetworkImageView) convertView.findViewById(R.id.item_video_image);
			convertView.setTag(views);
		}
		else
		{
			views = (VideoViews) convertView.getTag();
		}
	}

	private void loadData(XinWenBean info) throws Exception
	{
		views.title_view.setText(info.getTitle());
		// The same placeholder covers both loading and failure. Both are set before setImageUrl,
		// so they are already in place when that call starts the load.
		views.image_view.setErrorImageResId(R.drawable.video_pic_default);
		views.image_view.setDefaultImageResId(R.drawable.video_pic_default);
		views.image_view.setImageUrl(info.getImage_url(), imageLoader);
	}
}
