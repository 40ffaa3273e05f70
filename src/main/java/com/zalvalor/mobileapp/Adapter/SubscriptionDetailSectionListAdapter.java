/*
 * Binds each follow-on article of a subscription card to a small nested row. The item's m_value is
 * parsed as a JSON object for its title and imageLink, and the image is loaded through
 * AsyncLoadImage.
 */
package com.zalvalor.mobileapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.common.utils.AsyncLoadImage;
import com.zalvalor.mobileapp.Data.NewsListDataInfo;
import com.zalvalor.mobileapp.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionDetailSectionListAdapter extends ArrayAdapter<NewsListDataInfo>
{
    private LayoutInflater inflater;
    private int m_resource;
    private Context m_context;

    public SubscriptionDetailSectionListAdapter(Context context, int resource, List<NewsListDataInfo> data)
    {
        super(context, resource, data);
        inflater = ((Activity) context).getLayoutInflater();
        m_resource = resource;
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = inflater.inflate(m_resource, null);
        }

        final NewsListDataInfo p = getItem(position);

        String title = "";
        String image_link = "";

        // If a key is missing, the fields not yet read stay as empty strings, so the row shows
        // blank text or gets an empty link.
        try {
            JSONObject info = new JSONObject(p.m_value);
            title = info.getString("title");
            image_link = info.getString("imageLink");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView text1 = (TextView) convertView.findViewById(R.id.text_view);
        text1.setText(title);

        ImageView image = (ImageView) convertView.findViewById(R.id.image_view);
        AsyncLoadImage task = new AsyncLoadImage(image, image_link);
        // A fresh task is made on every bind, but it is started only when its needDownload()
        // returns true.
        if (task.needDownload()) {
            task.execute();
        }
        return convertView;
    }
}
