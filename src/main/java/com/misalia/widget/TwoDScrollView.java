package com.misalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll container for one child that may be larger than it in both directions (the maps).
 * Drags and flings scroll it; pinches go to the scale listener, which zooms the child.
 */
public class TwoDScrollView extends FrameLayout {

	private final OverScroller mScroller;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;

	private ScaleGestureDetector mScaleDetector;
	private VelocityTracker mVelocityTracker;
	private float mLastX, mLastY;
	private boolean mIsBeingDragged;
	/**
	 * Set once a second finger touches during a gesture; that gesture then ends without a fling.
	 */
	private boolean mMultiTouch;

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
		mScaleDetector = new ScaleGestureDetector(getContext(), listener);
	}

	/**
	 * The child is offered the visible size but may take more; the rest is reached by scrolling.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentWidthMeasureSpec), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightMeasureSpec), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// After a zoom the child has a new size, so the scroll position is clamped again.
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mScaleDetector != null) {
			mScaleDetector.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = ev.getX();
				mLastY = ev.getY();
				mMultiTouch = false;
				// A touch during a fling stops it and drags on; otherwise the child sees the tap.
				mIsBeingDragged = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mMultiTouch = true;
				mIsBeingDragged = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
					mLastX = ev.getX();
					mLastY = ev.getY();
					mIsBeingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScaleDetector != null) {
			mScaleDetector.onTouchEvent(ev);
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mScroller.abortAnimation();
				mLastX = ev.getX();
				mLastY = ev.getY();
				mMultiTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mMultiTouch = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Dragging goes on from the finger that stays down.
				int index = ev.getActionIndex() == 0 ? 1 : 0;
				mLastX = ev.getX(index);
				mLastY = ev.getY(index);
				break;
			case MotionEvent.ACTION_MOVE:
				boolean scaling = ev.getPointerCount() > 1 || (mScaleDetector != null && mScaleDetector.isInProgress());
				if (!scaling) {
					int dx = (int) (mLastX - ev.getX());
					int dy = (int) (mLastY - ev.getY());
					scrollBy(dx, dy);
					// Only whole pixels are used up, so slow drags still move.
					mLastX -= dx;
					mLastY -= dy;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!mMultiTouch) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocityX = (int) mVelocityTracker.getXVelocity();
					int velocityY = (int) mVelocityTracker.getYVelocity();
					if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
						mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
								0, getScrollRangeX(), 0, getScrollRangeY());
						postInvalidateOnAnimation();
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Clamps to the child: callers pass centred positions that can be negative or too large.
	 */
	@Override
	public void scrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, getScrollRangeX()));
		y = Math.max(0, Math.min(y, getScrollRangeY()));
		if (x != getScrollX() || y != getScrollY()) {
			super.scrollTo(x, y);
		}
	}

	public void smoothScrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, getScrollRangeX()));
		y = Math.max(0, Math.min(y, getScrollRangeY()));
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postInvalidateOnAnimation();
	}

	private int getScrollRangeX() {
		View child = getChildAt(0);
		return child != null ? Math.max(0, child.getWidth() - getWidth()) : 0;
	}

	private int getScrollRangeY() {
		View child = getChildAt(0);
		return child != null ? Math.max(0, child.getHeight() - getHeight()) : 0;
	}
}
