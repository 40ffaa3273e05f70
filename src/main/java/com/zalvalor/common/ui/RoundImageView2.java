/*
 * Draws the network image through a circular clip.
 */
package com.zalvalor.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that draws its image clipped to a circle.
 */
public class RoundImageView2 extends NetworkImageView {

	private static final String TAG = "RoundImageView2";
	private Path m_clip_path = new Path();

	public RoundImageView2(Context context) {
		super(context);
	}

	public RoundImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		m_clip_path.reset();
		// The circle is centred and as wide as the smaller side: a 200 x 100 view gets radius 50
		// at (100, 50).
		m_clip_path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);

		// Saving and restoring confines the clip to the image drawn by super.onDraw.
		canvas.save();
		canvas.clipPath(m_clip_path);
		super.onDraw(canvas);
		canvas.restore();
	}

}
