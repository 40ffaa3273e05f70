package com.zalvalor.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A pull-to-refresh list. The header is added first, so getChildAt(1) is the first data row while
 * the list is at its top. Pulling the header down past its height and letting go calls onRefresh.
 * The footer, when enabled, calls onLoadMore when tapped or when the list is scrolled to its end.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "XListView";
	private static final int HEADER_HEIGHT_DP = 60;
	private static final int FOOTER_HEIGHT_DP = 48;
	/** drag distance is divided by this to give the header height */
	private static final float OFFSET_RATIO = 1.8f;

	private static final String HINT_PULL = "Pull down to refresh";
	private static final String HINT_RELEASE = "Release to refresh";
	private static final String HINT_REFRESHING = "Refreshing...";
	private static final String HINT_LOAD_MORE = "Load more";
	private static final String HINT_LOADING = "Loading...";

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener m_listener;
	private OnScrollListener m_scroll_listener;

	private LinearLayout m_header_content;
	private TextView m_header_hint;
	private TextView m_header_time;
	private int m_header_height;

	private TextView m_footer_view;

	private boolean m_enable_pull_refresh = true;
	private boolean m_enable_pull_load = false;
	private boolean m_refreshing = false;
	private boolean m_loading = false;
	private float m_last_y = -1;

	public XListView(Context context) {
		super(context);
		initViews(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		m_header_height = (int) (HEADER_HEIGHT_DP * density);
		super.setOnScrollListener(this);

		// header: a wrapper holding the content, whose height is the visible part of the header
		LinearLayout header = new LinearLayout(context);
		m_header_content = new LinearLayout(context);
		m_header_content.setOrientation(LinearLayout.VERTICAL);
		m_header_content.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		m_header_hint = new TextView(context);
		m_header_hint.setText(HINT_PULL);
		m_header_time = new TextView(context);
		m_header_content.addView(m_header_hint);
		m_header_content.addView(m_header_time);
		header.addView(m_header_content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		// footer: tapping it loads more; it is hidden until setPullLoadEnable(true)
		LinearLayout footer = new LinearLayout(context);
		m_footer_view = new TextView(context);
		m_footer_view.setGravity(Gravity.CENTER);
		m_footer_view.setText(HINT_LOAD_MORE);
		m_footer_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		m_footer_view.setVisibility(View.GONE);
		footer.addView(m_footer_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (FOOTER_HEIGHT_DP * density)));
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		m_listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		m_enable_pull_refresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		m_enable_pull_load = enable;
		if (!enable) {
			m_loading = false;
		}
		m_footer_view.setText(HINT_LOAD_MORE);
		m_footer_view.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (m_refreshing) {
			m_refreshing = false;
			m_header_hint.setText(HINT_PULL);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (m_loading) {
			m_loading = false;
			m_footer_view.setText(HINT_LOAD_MORE);
		}
	}

	public void setRefreshTime(String time) {
		m_header_time.setText(time);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// the list listens to its own scrolling and passes it on
		m_scroll_listener = l;
	}

	private int getHeaderHeight() {
		return m_header_content.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_header_content.getLayoutParams();
		lp.height = Math.max(height, 0);
		m_header_content.setLayoutParams(lp);
	}

	private void startLoadMore() {
		if (!m_enable_pull_load || m_loading) {
			return;
		}
		Log.d(TAG, "onLoadMore");
		m_loading = true;
		m_footer_view.setText(HINT_LOADING);
		if (m_listener != null) {
			m_listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (m_last_y == -1) {
			m_last_y = ev.getRawY();
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_last_y = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float delta_y = ev.getRawY() - m_last_y;
			m_last_y = ev.getRawY();
			if (m_enable_pull_refresh && !m_refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || delta_y > 0)) {
				// the header follows the finger while the list is at its top
				setHeaderHeight((int) (getHeaderHeight() + delta_y / OFFSET_RATIO));
				m_header_hint.setText(getHeaderHeight() > m_header_height ? HINT_RELEASE : HINT_PULL);
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_last_y = -1;
			if (getFirstVisiblePosition() == 0 && m_enable_pull_refresh && !m_refreshing) {
				if (getHeaderHeight() > m_header_height) {
					Log.d(TAG, "onRefresh");
					m_refreshing = true;
					m_header_hint.setText(HINT_REFRESHING);
					setHeaderHeight(m_header_height);
					if (m_listener != null) {
						m_listener.onRefresh();
					}
				}
				// stopRefresh may already have been called from onRefresh
				if (!m_refreshing) {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// a scroll that stops away from the top with the footer in view loads more
		if (scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
		if (m_scroll_listener != null) {
			m_scroll_listener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (m_scroll_listener != null) {
			m_scroll_listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

}
