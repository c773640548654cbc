/*
 * Vertical scroll view that keeps one linked VScrollListener in step with its scrolling. The view
 * the user touches becomes master and reports its offsets and flings. A view told about another
 * view's movement gives up master and copies that movement. The master flag stops the follower
 * from reporting its copied scroll back, so updates do not bounce between the two.
 */
package com.misalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VScrollView extends ScrollView implements ScrollViewEx.VScrollListener {
	private ScrollViewEx.VScrollListener mVScrollListener;
	/**
	 * Set when a touch on this view is consumed; cleared when this view follows another view.
	 */
	private boolean mIsMaster;

	public VScrollView(Context context) {
		super(context);
		init(context);
	}

	public VScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		setSmoothScrollingEnabled(true);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = super.onTouchEvent(ev);
		if (ret) {
			mIsMaster = true;
			if (mIsMaster && mVScrollListener != null) {
				mVScrollListener.onVScroll(this, getScrollY());
			}
		}
		return ret;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mIsMaster && mVScrollListener != null) {
			mVScrollListener.onVScroll(this, getScrollY());
		}
	}

	@Override
	public void fling(int velocityY) {
		super.fling(velocityY);
		if (mIsMaster && mVScrollListener != null) {
			mVScrollListener.onVFling(this, velocityY);
		}
	}

	@Override
	public void setVScrollListener(ScrollViewEx.VScrollListener scrollListener) {
		mVScrollListener = scrollListener;
	}

	@Override
	public void onVScroll(View view, int y) {
		// Skips reports that came from this view itself; follows the other view with x fixed at 0.
		if (view != this) {
			mIsMaster = false;
			super.scrollTo(0, y);
		}
	}

	@Override
	public void onVFling(View view, int velocityY) {
		if (view != this) {
			mIsMaster = false;
			super.fling(velocityY);
		}
	}
}
