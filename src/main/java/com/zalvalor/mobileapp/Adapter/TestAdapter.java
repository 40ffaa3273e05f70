/*
 * Shows messages as two-line rows, with the id as the title and the value as the content.
 */
package com.zalvalor.mobileapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.R;

import java.util.List;

public class TestAdapter extends ArrayAdapter<MessagesInfo> {
    private TextView title_view = null;
    private TextView content_view = null;
    private LayoutInflater mInflater;
    private int layoutID;

    public TestAdapter(Context context, int resource, List<MessagesInfo> data)
    {
        super(context, resource, data);
        // LayoutInflater.from accepts any Context, so unlike the Activity cast used by the other
        // adapters, this one can be built from a non-Activity context.
        mInflater = LayoutInflater.from(context);
        layoutID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null) {
            convertView = mInflater.inflate(layoutID, null);
        }

        MessagesInfo info = getItem(position);
        if(info == null) return convertView;

        // findViews must run before loadData, because it points the shared fields at this row's
        // views; the fields keep pointing at the last bound row afterwards.
        findViews(convertView);

        loadData(info);


        return convertView;
    }

    private void findViews(View convertView)
    {
        title_view = (TextView)convertView.findViewById(R.id.item_test_name);
        content_view = (TextView)convertView.findViewById(R.id.item_test_content);
    }

    private void loadData(MessagesInfo info)
    {
        // Concatenating an empty string turns m_id into its text form.
        title_view.setText(info.m_id + "");
        content_view.setText(info.m_value);
    }
}
