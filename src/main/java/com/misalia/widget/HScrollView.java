package com.misalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A {@code HorizontalScrollView} that is used "inside" an {@code ScrollViewEx}.
 * 
 * One {@code HScrollView} -- called master view -- brains the others {@code HScrollView}.
 * When the master view is scrolled then the others are scrolled too.
 * 
 */
public class HScrollView extends HorizontalScrollView implements ScrollViewEx.HScrollListener {
	
	protected ScrollViewEx.HScrollListener mHScrollListener;	// the controller
	protected boolean mIsMaster;
	
	public HScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	protected void init(Context context) {
		setSmoothScrollingEnabled(true);
		setHorizontalScrollBarEnabled(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (handled) {
			// Any touch the scroll view handles makes this view the master. Only the master
			// forwards its scrolls and flings to the listener.
			mIsMaster = true;
			if (mHScrollListener != null) {
				mHScrollListener.onHScroll(this, getScrollX());
			}
		}
		return handled;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// If we are the master then we start the "scroll crusade"
		super.onScrollChanged(l, t, oldl, oldt);
		if (mIsMaster && mHScrollListener != null) {
			mHScrollListener.onHScroll(this, l);
		}
	}
	
	@Override
	public void fling(int velocityX) {
		// If we are the master then we start the "scroll crusade"
		super.fling(velocityX);
		if (mIsMaster && mHScrollListener != null) {
			mHScrollListener.onHFling(this, velocityX);
		}
	}

	@Override
	public void onHScroll(View v, int scrollX) {
		// Just scroll if we are "not the caller"
		if (v != this) {
			// Clearing the flag before scrolling keeps onScrollChanged from sending this
			// follower's scroll back to the listener, which would start a loop.
			mIsMaster = false;
			super.scrollTo(scrollX, 0);
		}
	}

	@Override
	public void onHFling(View v, int velocityX) {
		// Just scroll if we are "not the caller"
		if (v != this) {
			// super.fling skips this class's override, so a follower never reports the fling back.
			mIsMaster = false;
			super.fling(velocityX);
		}
	}

	@Override
	public void setHScrollListener(ScrollViewEx.HScrollListener l) {
		mHScrollListener = l;
	}
	
	
	// implement the HScrollListener interface
	@Override
	public void onHOverScroll(View v, int newX) { }


}
