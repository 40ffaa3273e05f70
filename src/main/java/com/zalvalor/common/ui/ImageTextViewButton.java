/*
 * Inflates a layout holding one image view and one text view into this LinearLayout, then applies
 * the styled XML attributes to them through the same public setters that callers can use later.
 * Inflation has to finish before the attribute loop because every setter writes to those two child
 * views.
 */
package com.zalvalor.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvalor.mobileapp.R;

public class ImageTextViewButton extends LinearLayout implements View.OnClickListener {

	private ImageView iv;
	private TextView tv;

	public ImageTextViewButton(Context context) {
		this(context, null);
	}

	public ImageTextViewButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The TypedArray is read throughout the loop and recycled at the end, so it must not be
		// read after recycle().
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageTextViewButton);

		LayoutInflater.from(context).inflate(R.layout.custom_image_text_button, this, true);

		iv = (ImageView) findViewById(R.id.iv);
		tv = (TextView) findViewById(R.id.tv);

		// Only attributes actually given in XML or a style are visited, so an attribute that is
		// left out keeps whatever the inflated layout defines.
		int n = ta.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case R.styleable.ImageTextViewButton_image:
				setImageResource(ta.getResourceId(attr, 0));
				break;
			case R.styleable.ImageTextViewButton_imageWidth:
				setImageWidth(ta.getDimensionPixelSize(attr, 45));
				break;
			case R.styleable.ImageTextViewButton_imageHeight:
				setImageHeight(ta.getDimensionPixelSize(attr, 45));
				break;
			case R.styleable.ImageTextViewButton_text:
				setTextViewText(ta.getString(attr));
				break;
			case R.styleable.ImageTextViewButton_textSize:
				// getDimension already returns pixels, so the size is applied as PX. For example,
				// 15sp at a scaled density of 2 gives 30, which is set as 30 px, the same result
				// as setTextViewSize(15).
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(attr, 15));
				break;
			case R.styleable.ImageTextViewButton_textColor:
				setTextViewColor(ta.getColor(attr, Color.TRANSPARENT));
				break;
			case R.styleable.ImageTextViewButton_gap:
				setGap(ta.getDimensionPixelSize(attr, 3));
				break;
			}
		}

		ta.recycle();
	}

	public void setImageResource(int imageRes) {
		iv.setImageResource(imageRes);
	}

	public void setImageWidth(int width) {
		// Relies on iv already having layout params, which it gets from being inflated into this
		// parent; setting them back requests a new layout.
		ViewGroup.LayoutParams para = iv.getLayoutParams();
		para.width = width;
		iv.setLayoutParams(para);
	}

	public void setImageHeight(int height) {
		ViewGroup.LayoutParams para = iv.getLayoutParams();
		para.height = height;
		iv.setLayoutParams(para);
	}

	public void setTextViewText(String text) {
		tv.setText(text);
	}

	public void setTextViewColor(int color) {
		tv.setTextColor(color);
	}

	public void setTextViewSize(float size) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setGap(int size) {
		// Only the top padding carries the gap, and the left, right and bottom padding of the text
		// are reset to zero.
		tv.setPadding(0, size, 0, 0);
	}

	@Override
	public void onClick(View v) {
	}

}
