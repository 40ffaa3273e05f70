/*
 * Shows news items as list rows. Each item's m_value holds a JSON object whose title, summary and
 * subTime fill the row's text, with the time formatted by TimeUtility. A checkbox appears only for
 * editable items and writes the user's choice back into the item's m_selected, so selection lives
 * in the data rather than in the recycled views.
 */
package com.zalvalor.mobileapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvalor.common.utils.TimeUtility;
import com.zalvalor.mobileapp.Data.NewsListDataInfo;
import com.zalvalor.mobileapp.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailListAdapter extends ArrayAdapter<NewsListDataInfo>
{
    private LayoutInflater inflater;
    private int m_resource;


    public NewsDetailListAdapter(Context context, int resource, List<NewsListDataInfo> data)
    {
        super(context, resource, data);
        inflater = ((Activity) context).getLayoutInflater();
        m_resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = inflater.inflate(m_resource, null);
        }

        NewsListDataInfo p = getItem(position);
        if (p != null) {
            CheckBox check_box = (CheckBox) convertView.findViewById(R.id.check_box1);
            if (p.m_editable) {
                check_box.setVisibility(View.VISIBLE);
            } else {
                check_box.setVisibility(View.GONE);
            }
            // The checked state is restored from the item on every bind, since a reused row would
            // otherwise keep the previous item's tick.
            check_box.setChecked(p.m_selected);
            check_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    CheckBox checkBox = (CheckBox) v;

                    // The item is fetched by the position captured at bind time; each bind
                    // replaces the listener, so a recycled row updates the item it currently
                    // shows.
                    NewsListDataInfo item = getItem(position);
                    item.m_selected = checkBox.isChecked();
                }
            });

            String title = "";
            String summary = "";
            long time = 0;

            // Fields read before a JSON failure keep their values: a missing summary leaves the
            // title set, the summary empty and the time 0.
            try {
                JSONObject info = new JSONObject(p.m_value);
                title = info.getString("title");
                summary = info.getString("summary");
                time = info.getLong("subTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView text1 = (TextView) convertView.findViewById(R.id.title);
            text1.setText(title);

            TextView smy_text = (TextView) convertView.findViewById(R.id.content);
            smy_text.setText(summary);

            TextView time_text = (TextView) convertView.findViewById(R.id.date);
            time_text.setText(TimeUtility.displayTime(time));
        }
        return convertView;
    }
}
