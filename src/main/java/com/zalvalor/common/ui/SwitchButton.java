package com.zalvalor.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch. A tap toggles it (CompoundButton.performClick) and calls the
 * OnCheckedChangeListener. The track and the thumb are drawn here, green when on and grey when off.
 */
public class SwitchButton extends CompoundButton {

	private static final String TAG = "SwitchButton";
	private static final int WIDTH_DP = 52;
	private static final int HEIGHT_DP = 30;
	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF m_track = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// without a button style the view is not clickable by default
		setClickable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (WIDTH_DP * density), widthMeasureSpec),
				resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float radius = h / 2f;

		// track
		m_paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		m_track.set(0, 0, w, h);
		canvas.drawRoundRect(m_track, radius, radius, m_paint);

		// thumb, on the right when on and on the left when off
		float thumb_x = isChecked() ? w - radius : radius;
		m_paint.setColor(Color.WHITE);
		canvas.drawCircle(thumb_x, radius, radius - 2, m_paint);
	}

}
