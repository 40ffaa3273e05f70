/*
 * Renders each subscription message as a card. An item's m_value is a JSON array: its first object
 * is the lead article, whose title, imageLink and subTime fill the top block, and the remaining
 * objects become rows of a nested list bound through SubscriptionDetailSectionListAdapter. getView
 * reuses rows through a ViewHolder, then setupData fills the lead block and setupListView builds
 * the nested list. Tapping the lead block or a nested row opens NewsDetailActivity with that
 * article's JSON under the "value" extra.
 */
package com.zalvalor.mobileapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zalvalor.common.utils.BitmapCache;
import com.zalvalor.common.utils.LvHeightUtil;
import com.zalvalor.common.utils.TimeUtility;
import com.zalvalor.mobileapp.Data.NewsListDataInfo;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.NewsDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这部分是订阅号内有列表的项目
 */

public class SubscriptionDetailListAdapter extends ArrayAdapter<NewsListDataInfo>
{
    private LayoutInflater inflater;
    private int m_resource;
    private static RequestQueue queue;
    private ImageLoader   imageLoader;
    private Context m_context;

    /**
     * Holds what parseData pulls from the lead article, plus m_count, the number of articles after
     * it; the defaults stand when parsing fails.
     */
    class PrivateData {
        public String m_title;
        public String m_image_link;
        public long  m_time;
        public int   m_count;

        PrivateData()
        {
            m_title = "";
            m_image_link = "";
            m_time = 0;
            m_count = 0;
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; the
     * holder travels with the row as its tag.
     */
    class ViewHolder {
        CheckBox   m_check_box;
        View       m_divider;
        RelativeLayout m_first_block;
        NetworkImageView m_first_image;
        TextView   m_date_text;
        TextView   m_title_text;
        ListView   m_list_view;
    }


    public SubscriptionDetailListAdapter(Context context, int resource, List<NewsListDataInfo> data)
    {
        super(context, resource, data);
        inflater = ((Activity) context).getLayoutInflater();
        m_resource = resource;
        m_context = context;
        // The adapters share one Volley queue, made once with the application context, and images
        // go through a BitmapCache.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = inflater.inflate(m_resource, null);
            ViewHolder holder = new ViewHolder();
            holder.m_check_box = (CheckBox) convertView.findViewById(R.id.check_box1);
            holder.m_divider = convertView.findViewById(R.id.divider);
            holder.m_first_block = (RelativeLayout) convertView.findViewById(R.id.first_block);
            holder.m_first_image = (NetworkImageView) convertView.findViewById(R.id.first_image);
            holder.m_date_text = (TextView) convertView.findViewById(R.id.date);
            holder.m_title_text = (TextView) convertView.findViewById(R.id.first_title);
            holder.m_list_view = (ListView) convertView.findViewById(R.id.list_view);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        final NewsListDataInfo p = getItem(position);
        setupData(p, holder);

        return convertView;
    }

    private void setupData(final NewsListDataInfo p, ViewHolder holder)
    {
        // The array is parsed here for the lead block, again in setupListView through getData, and
        // again when the lead block is tapped.
        PrivateData data = parseData(p.m_value);

        if (p.m_editable) {
            holder.m_check_box.setVisibility(View.VISIBLE);
        } else {
            holder.m_check_box.setVisibility(View.GONE);
        }
        // The checkbox state comes from the item on every bind, so a reused row does not keep
        // another item's tick; the listener captures this item and writes the user's choice back
        // to it.
        holder.m_check_box.setChecked(p.m_selected);
        holder.m_check_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.m_selected = ((CheckBox) v).isChecked();
            }
        });

        // The divider shows only when there are follow-on articles: an array of 3 objects gives
        // m_count 2 and a visible divider, while a single object gives 0 and hides it.
        if (data.m_count > 0) {
            holder.m_divider.setVisibility(View.VISIBLE);
        } else {
            holder.m_divider.setVisibility(View.GONE);
        }

        holder.m_first_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(m_context, NewsDetailActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if an instance of NewsDetailActivity is already in
                // the task, the activities above it are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                String value = null;
                try {
                    // The JSON is parsed at tap time rather than at bind time; if parsing fails,
                    // value stays null and no activity starts.
                    JSONArray info = new JSONArray(p.m_value);
                    value = info.getJSONObject(0).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (value != null) {
                    bundle.putString("value", value);
                    intent.putExtras(bundle);
                    m_context.startActivity(intent);
                }
            }
        });

        holder.m_date_text.setText(TimeUtility.displayTime(data.m_time));

        holder.m_title_text.setText(data.m_title);

        if (data.m_image_link != null && !data.m_image_link.equals("")) {
            // Resource id 0 means no placeholder or error image is drawn while the URL loads or if
            // it fails.
            holder.m_first_image.setDefaultImageResId(0);
            holder.m_first_image.setErrorImageResId(0);
            holder.m_first_image.setImageUrl(data.m_image_link, imageLoader);
        } else {
            // a recycled row drops the image of the item it showed before
            holder.m_first_image.setImageUrl(null, imageLoader);
        }

        setupListView(p, holder);
    }

    private void setupListView(final NewsListDataInfo p, ViewHolder holder)
    {
        // A new list and a new nested adapter are built on every bind, so a recycled row does not
        // show the previous item's articles.
        final ArrayList<NewsListDataInfo> list_model = new ArrayList<NewsListDataInfo>();
        getData(p, list_model);
        SubscriptionDetailSectionListAdapter adapter = new SubscriptionDetailSectionListAdapter(m_context, R.layout.item_list_subscribe_small_view, list_model);
        holder.m_list_view.setAdapter(adapter);
        // This runs after setAdapter so it works with the rows of the new adapter.
        LvHeightUtil.setListViewHeightBasedOnChildren(holder.m_list_view);

        holder.m_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list_model is final and captured, so the click position indexes the same list
                // the nested adapter shows; position 0 there is the array's second object.
                NewsListDataInfo info = list_model.get(position);

                Intent intent = new Intent();
                intent.setClass(m_context, NewsDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("value", info.m_value);
                intent.putExtras(bundle);
                m_context.startActivity(intent);
            }
        });
    }

    private void getData(NewsListDataInfo p, ArrayList<NewsListDataInfo> list_model)
    {
        try {
            JSONArray info = new JSONArray(p.m_value);
            int count = info.length();
            // Index 0 is skipped because it is the lead article shown in the top block. If an
            // element fails to parse, the ones added before it stay in the list.
            for (int i = 1; i < count; i++) {
                JSONObject object = info.getJSONObject(i);
                list_model.add(new NewsListDataInfo(object.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private PrivateData parseData(String value)
    {
        PrivateData data = new PrivateData();
        data.m_title = "";
        data.m_image_link = "";
        data.m_time = 0;

        try {
            JSONArray info = new JSONArray(value);
            int count = info.length();
            // An empty array leaves every default in place, including m_count 0. For a non-empty
            // array, a missing key stops parsing and leaves the later fields at their defaults.
            if (count > 0) {
                data.m_count = count - 1;
                JSONObject object = info.getJSONObject(0);
                data.m_title = object.getString("title");
                data.m_image_link = object.getString("imageLink");
                data.m_time = object.getLong("subTime");
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return data;
    }
}
