/*
 * Holds the title and image views of one video row, kept in the row's tag.
 */
package com.zalvalor.mobileapp.Adapter;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class VideoViews
{
	TextView title_view;
	NetworkImageView image_view;
}
