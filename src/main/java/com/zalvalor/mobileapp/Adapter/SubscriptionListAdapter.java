/*
 * Binds each subscription to a conversation-style row showing its title, a head image loaded
 * through AsyncLoadImage, the last message text, an unread badge and a time formatted by
 * TimeUtility. The optional parts are shown or hidden on every bind, so recycled rows do not keep
 * another item's badge or time.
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
import com.zalvalor.common.utils.TimeUtility;
import com.zalvalor.mobileapp.Data.SubscriptionListDataStruct;
import com.zalvalor.mobileapp.R;

import java.util.List;

public class SubscriptionListAdapter extends ArrayAdapter<SubscriptionListDataStruct>
{
    private LayoutInflater inflater;
    private int m_resource;

    public SubscriptionListAdapter(Context context, int resource, List<SubscriptionListDataStruct> data)
    {
        super(context, resource, data);
        inflater = ((Activity) context).getLayoutInflater();
        m_resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = inflater.inflate(m_resource, null);
        }


        SubscriptionListDataStruct p = getItem(position);
        if (p != null) {
            TextView text1 = (TextView) convertView.findViewById(R.id.title);
            text1.setText(p.m_title);

            ImageView image_view = (ImageView) convertView.findViewById(R.id.img_head);
            AsyncLoadImage task = new AsyncLoadImage(image_view, p.m_image_src);
            // The task is built on every bind but started only when needDownload() returns true.
            if (task.needDownload()) {
                task.execute();
            }

            TextView last_content_view = (TextView) convertView.findViewById(R.id.content);
            last_content_view.setText(p.m_last_msg_content);

            TextView unread_count_text = (TextView) convertView.findViewById(R.id.unread_count);
            // Only a positive count shows the badge, so 3 displays as "3", while 0 or less hides
            // it with GONE.
            if (p.m_unread_count > 0) {
                unread_count_text.setVisibility(View.VISIBLE);
                unread_count_text.setText(String.valueOf(p.m_unread_count));
            } else {
                unread_count_text.setVisibility(View.GONE);
            }

            TextView time_text = (TextView) convertView.findViewById(R.id.time);
            // A time of 0 is treated as no time at all and hides the field instead of formatting
            // it.
            if (p.m_time != 0) {
                time_text.setVisibility(View.VISIBLE);
                String display_time = TimeUtility.displayTime(p.m_time);
                time_text.setText(display_time);
            } else {
                time_text.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
