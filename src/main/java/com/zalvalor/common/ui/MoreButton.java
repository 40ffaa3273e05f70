/*
 * Row view that inflates an icon, a title, a tip text and a bottom divider into this LinearLayout
 * and fills them from styled XML attributes; after construction only the tip text can be changed
 * from code.
 */
package com.zalvalor.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvalor.mobileapp.R;

public class MoreButton extends LinearLayout {
	private ImageView ico_image_view;
	private TextView title_text_view;
	private TextView tip_text_view;
	private View divider_line;
	
	public MoreButton(Context context) {
		this(context, null);
	}
	
	public MoreButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}
	
	/**
	 * Inflation must come before the attribute loop because each case writes into the child views
	 * looked up here; the TypedArray is recycled once the loop ends.
	 */
	void initViews(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MoreButton);
		LayoutInflater.from(context).inflate(R.layout.item_more_button, this, true);
		ico_image_view = (ImageView)findViewById(R.id.more_ico_image);
		title_text_view = (TextView)findViewById(R.id.more_title_text);
		tip_text_view = (TextView)findViewById(R.id.more_tip_text);
		divider_line = findViewById(R.id.bottom_divider);
		
		int n = ta.getIndexCount();
		
		for (int i = 0; i < n; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case R.styleable.MoreButton_icon:
				ico_image_view.setImageResource(ta.getResourceId(attr,0));
				break;
			case R.styleable.MoreButton_title:
				title_text_view.setText(ta.getString(attr));
				break;
			case R.styleable.MoreButton_tip:
				tip_text_view.setText(ta.getString(attr));
				break;
			case R.styleable.MoreButton_showDivider:
				// When showDivider is given, true shows the divider and false removes it from
				// layout with GONE; when it is absent, the divider keeps the visibility set in the
				// layout.
				divider_line.setVisibility(ta.getBoolean(attr, false) ? View.VISIBLE : View.GONE);
				break;
			}
				
		}
		ta.recycle();
	}
	
	public void setTipText(String tip) {
		tip_text_view.setText(tip);
	}
	
}
