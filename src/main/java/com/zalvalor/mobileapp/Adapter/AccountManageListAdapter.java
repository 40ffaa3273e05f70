/*
 * Binds each stored account record to a list row. The head image is fetched by URL through a
 * Volley ImageLoader, the nickname is shown as text, and a marker icon is shown or hidden by the
 * record's master flag. Rows are reused when the list hands back an old view, so each bind sets
 * every field it touches again.
 */
package com.zalvalor.mobileapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zalvalor.common.ui.RoundImageView2;
import com.zalvalor.common.utils.BitmapCache;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.List;

public class AccountManageListAdapter extends ArrayAdapter<PersonDAO.PersonInfo>
{
    private LayoutInflater inflater;
    private int m_resource;
    private static RequestQueue queue;
    private ImageLoader   imageLoader;

    public AccountManageListAdapter(Context context, int resource, List<PersonDAO.PersonInfo> data)
    {
        super(context, resource, data);
        // The cast means the context passed in must be an Activity, whose inflater builds each new
        // row from the given layout resource.
        inflater = ((Activity) context).getLayoutInflater();
        m_resource = resource;
        // The adapters share one Volley queue, made once with the application context, and head
        // images go through a BitmapCache.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = inflater.inflate(m_resource, null);
        }

        PersonDAO.PersonInfo p = getItem(position);
        if (p != null) {
            RoundImageView2 head_view = (RoundImageView2) convertView.findViewById(R.id.img_head);
            TextView nick_name_view = (TextView) convertView.findViewById(R.id.text_nick_name);
            TextView uin_view = (TextView) convertView.findViewById(R.id.text_uin);
            ImageView master_view = (ImageView) convertView.findViewById(R.id.change_uin);

            // Each lookup returns null when the row layout lacks that id, so every view is checked
            // before use.
            if (head_view != null) {
                Log.d("AccountManagerListAdapter", "HeadView is not null");
                head_view.setImageUrl(p.m_image_url, imageLoader);
            } else {
                Log.d("AccountManagerListAdapter", "HeadView is null");
            }
            if (nick_name_view != null) {
                nick_name_view.setText(p.m_user_name);
            }

            if (master_view != null) {
                int master_flag = p.m_master;
                // A flag of 0 hides the marker with INVISIBLE, which keeps its space in the row so
                // the layout does not shift; any other value shows it.
                if (master_flag == 0) {
                    master_view.setVisibility(View.INVISIBLE);
                } else {
                    master_view.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

}
