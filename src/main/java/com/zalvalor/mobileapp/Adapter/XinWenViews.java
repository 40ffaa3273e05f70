/*
 * Holds the title, date, type and image views of one news row, kept in the row's tag.
 */
package com.zalvalor.mobileapp.Adapter;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class XinWenViews
{
	TextView title_view;
	TextView date_view;
	TextView type_view;
	NetworkImageView image_view;
}
