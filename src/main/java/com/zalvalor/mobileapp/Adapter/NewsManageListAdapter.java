/*
 * Binds each subscription record to a list row showing its title and an unread-count badge.
 */
package com.zalvalor.mobileapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvalor.mobileapp.Data.SubscriptionListDataStruct;
import com.zalvalor.mobileapp.R;

import java.util.List;

public class NewsManageListAdapter extends ArrayAdapter<SubscriptionListDataStruct>
{
    private LayoutInflater inflater;
    private int m_resource;

    public NewsManageListAdapter(Context context, int resource, List<SubscriptionListDataStruct> data)
    {
        super(context, resource, data);
        // The context must be an Activity, since its layout inflater builds each new row.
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

            TextView unread_tip = (TextView) convertView.findViewById(R.id.unread_count1);
            // A count of 0 removes the badge with GONE so it takes no space. Any other count is
            // shown as text, so 5 displays as "5", and the badge is made visible again on a reused
            // row that had hidden it.
            if (p.m_unread_count == 0) {
                unread_tip.setVisibility(View.GONE);
            } else {
                unread_tip.setVisibility(View.VISIBLE);
                unread_tip.setText("" + p.m_unread_count);
            }
        }
        return convertView;
    }
}
