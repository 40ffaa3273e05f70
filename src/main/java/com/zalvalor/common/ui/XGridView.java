/*
 * Grid view for use inside a scrolling parent: it keeps the drag for itself until its content
 * reaches the top or bottom edge in the drag direction, then lets the parent take the gesture.
 * Each event resets that decision, compares the finger's Y with the Y recorded at ACTION_DOWN and
 * tells the parent whether it may intercept.
 */
package com.zalvalor.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class XGridView extends GridView {

	private static final String TAG = "XGridView";
	/** 是否由本控件处理滑动（为false时交给父控件） */
	private boolean disableScroll = true;
	/** 是否触底 */
	private boolean moveBottom = false;
	/** 上一次Y轴 */
	private int y1 = 0;
	/** 这一次Y轴 */
	private int y2 = 0;

	public XGridView(Context context) {
		super(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//默认禁止父控件上下滑动
		disableScroll = true;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) { //按下时，获得当前控件所滑动的位置
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(),getScrollY());
			// y1 is set only on ACTION_DOWN, so every later MOVE or UP is compared with the point
			// where the gesture began, not with the previous event.
			y1 = (int) ev.getY();

		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_MOVE) { //此时判断当前所滑动的情况
			moveBottom = false;
			y2 = (int) ev.getY();
			// A one-pixel dead zone ignores jitter: pressed at 200, a move to 201 changes nothing,
			// while 202 counts as a downward drag.
			if (y2 > y1 + 1) { //说明向下滑动，此时y2的值随着手指下移越来越大
				if (getFirstVisiblePosition() == 0 && getChildAt(0) != null
						&& getChildAt(0).getY() >= 0) { //只有在已经到了最顶部才允许父控件滑动
					disableScroll = false; //在以上条件下，才允许上下滑动
				}
			} else if (y2 < y1 - 1) {
				//说明向上滑动
				int lastP = getLastVisiblePosition();
				int firstP = getFirstVisiblePosition();
				// getChildAt takes an index among visible children, so the last item is at lastP -
				// firstP. If items 8 to 11 are visible, that is child 3, and the parent may scroll
				// once that child's top is no lower than the grid height minus the child's height.
				if (lastP == getCount() - 1 && getChildAt(lastP - firstP) != null
						&& getChildAt(lastP - firstP).getY() <=
						getHeight() - getChildAt(lastP - firstP).getHeight()) { //只有到了最后一个条目的底部才允许父控件滑动
					disableScroll = false;
				}

				if (ev.getAction() == MotionEvent.ACTION_MOVE) { //在手指滑动的过程中标记触底
					moveBottom = true;
				}

			}
		}
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(disableScroll); //若为true，则相当于该gridview消化掉了该事件
		}

		// Returning false when the parent may scroll leaves the event unconsumed here.
		return disableScroll ? super.onTouchEvent(ev) : false;
	}

}
