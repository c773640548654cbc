/*
 * Nests a horizontal scroll view inside a vertical one so content can scroll on both axes. Every
 * child added through this class goes into the inner horizontal view, and every touch is fed to
 * both scrollers. Each scroll listener is linked in both directions, so a view implementing the
 * listener interface can follow these scrollers and drive them.
 */
package com.misalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ScrollViewEx extends LinearLayout {
	private HScrollView hScrollView;
	private VScrollView vScrollView;

	public ScrollViewEx(Context context) {
		super(context);
		init(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Builds the two-level hierarchy with the superclass addView, because this class's own addView
	 * overloads forward into hScrollView.
	 */
	public void init(Context context) {

		try {
			vScrollView = new VScrollView(context);
			hScrollView = new HScrollView(context);
		} catch (Exception e) {
			vScrollView = new VScrollView(context);
			hScrollView = new HScrollView(context);
		}

		super.addView(vScrollView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		vScrollView.addView(hScrollView, new ScrollViewEx.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void addView(View child) {
		this.addView(child, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	public void addView(View child, int width, int height) {
		this.addView(child, new ViewGroup.LayoutParams(width, height));
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		hScrollView.addView(child, new LinearLayout.LayoutParams(
				ScrollViewEx.LayoutParams.MATCH_PARENT,
				ScrollViewEx.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean hRet = hScrollView.onTouchEvent(ev);
		boolean vRet = vScrollView.onTouchEvent(ev);
		return vRet || hRet;
	}

	/**
	 * The listener is given hScrollView so it can drive it, and hScrollView reports its own
	 * scrolls back to the listener.
	 */
	public void setHScrollListener(HScrollListener scrollListener) {
		scrollListener.setHScrollListener(hScrollView);
		hScrollView.setHScrollListener(scrollListener);
	}

	public void setVScrollListener(VScrollListener scrollListener) {
		scrollListener.setVScrollListener(vScrollView);
		vScrollView.setVScrollListener(scrollListener);
	}

	public static interface HScrollListener {

		public void onHScroll(View view, int x);

		public void onHOverScroll(View view, int x);

		public void onHFling(View view, int velocityX);

		public void setHScrollListener(HScrollListener scrollListener);
	}

	public static interface VScrollListener {

		public void onVScroll(View view, int y);

		public void onVFling(View view, int velocityY);

		public void setVScrollListener(VScrollListener scrollListener);
	}
}
