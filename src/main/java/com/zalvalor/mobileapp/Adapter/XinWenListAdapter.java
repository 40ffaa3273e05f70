/*
 * Binds XinWenBean items to list rows that show a title, date, source type and network image.
 * getView inflates a row only when none is offered for reuse. findViews fetches the row's child
 * views once and keeps them in the view tag as an XinWenViews holder, and loadData then copies the
 * item's fields into them. Images load through an ImageLoader over a Volley queue held in a static
 * field, which the first constructor call creates.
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

public class XinWenListAdapter extends ArrayAdapter<XinWenBean>
{

	private LayoutInflater mInflater;
	/**
	 * Set by findViews and read by loadData straight after within one getView call, so it points
	 * at the row being bound, not at any fixed row.
	 */
	private XinWenViews views;
	private int layoutID;
	private static RequestQueue queue;
	private ImageLoader imageLoader;

	public XinWenListAdapter(Context context, int id,
							 List<XinWenBean> infos)
	{
		super(context, id, infos);
		mInflater = LayoutInflater.from(context);
		layoutID = id;
		// The adapters share one Volley queue, made once with the application context, so no
		// dispatcher threads are left behind. Each gets its own image loader, so cached bitmaps
		// are shared only within this list.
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
		// Rows whose item is null are returned without binding.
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
		// A null tag marks a row that has not been set up. After this branch runs, every later
		// reuse of the row takes the else branch.
		if(convertView.getTag() == null)
		{
			views = new XinWenViews();
			views.title_view = (TextView) convertView.findViewById(R.id.item_xinwen_title);
			views.date_view = (TextView) convertView.findViewById(R.id.item_xinwen_date);
			views.type_view = (TextView) convertView.findViewById(R.id.item_xinwen_type);
			views.image_view = (NetworkImageView) convertView.findViewById(R.id.item_xinwen_image);
			convertView.setTag(views);
		}
		else
		{
			views = (XinWenViews) convertView.getTag();
		}
	}

	private void loadData(XinWenBean info) throws Exception
	{
		views.title_view.setText(info.getTitle());
		views.date_view.setText(info.getDate());
		views.type_view.setText(info.getSource_type());
		// pic_default shows while the image loads and again if it fails. It is set before
		// setImageUrl so it applies to this load.
		views.image_view.setErrorImageResId(R.drawable.pic_default);
		views.image_view.setDefaultImageResId(R.drawable.pic_default);
		views.image_view.setImageUrl(info.getImage_url(), imageLoader);
	}
}
