package com.zalvalor.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that sits in a row of an XListView. It keeps vertical drags while it can scroll and
 * lets the parent list take the drag when the page is at its top (so the list can pull to refresh).
 */
public class XWebView extends WebView {

	private static final String TAG = "XWebView";
	/** whether this view handles the drag (false hands it to the parent) */
	private boolean m_disable_scroll = true;
	/** whether the page is scrolled to its top */
	private boolean m_at_top = true;
	/** Y of the down event */
	private int m_y1 = 0;
	/** Y of this event */
	private int m_y2 = 0;

	public XWebView(Context context) {
		super(context);
	}

	public XWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Public so that the owner can report the current scroll position again.
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		m_at_top = (t <= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// by default the parent may not take the drag
		m_disable_scroll = true;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) { // on down, refresh the scroll position
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
			m_y1 = (int) ev.getY();

		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_MOVE) {
			m_y2 = (int) ev.getY();
			if (m_y2 > m_y1 + 1) { // dragging down
				if (m_at_top) { // only at the top may the parent take it
					m_disable_scroll = false;
				}
			} else if (m_y2 < m_y1 - 1) { // dragging up
				if (!canScrollVertically(1)) { // only at the bottom may the parent take it
					m_disable_scroll = false;
				}
			}
		}
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(m_disable_scroll);
		}

		return m_disable_scroll ? super.onTouchEvent(ev) : false;
	}

}
