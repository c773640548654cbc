package com.misalia.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popovers: a PopupWindow shown beside an anchor view that a touch outside dismisses.
 * Subclasses position it themselves with window.showAtLocation after preShow().
 */
public class CustomPopupWindow {

	protected final View anchor;

	protected final PopupWindow window;

	private View root;

	/**
	 * Size of the window; a value above 0 also replaces the measured size in the subclasses'
	 * positioning.
	 */
	protected int mWidth = WindowManager.LayoutParams.WRAP_CONTENT;

	protected int mHeight = WindowManager.LayoutParams.WRAP_CONTENT;

	/**
	 * Calls no overridable method: the subclasses' fields are not set yet while this runs.
	 */
	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
	}

	/**
	 * Sets up the window right before it is shown.
	 */
	protected void preShow() {
		if (root == null) {
			throw new IllegalStateException("setContentView was not called with a view");
		}
		// Without a background the window gets no outside touches.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(mWidth);
		window.setHeight(mHeight);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(anchor.getContext()).inflate(layoutResID, null));
	}

	/**
	 * -1 (MATCH_PARENT) spreads the window over the screen's width.
	 */
	public void setWidth(int width) {
		mWidth = width;
		window.setWidth(width);
	}

	public void dismiss() {
		window.dismiss();
	}
}
