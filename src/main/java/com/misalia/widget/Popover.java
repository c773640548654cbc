package com.misalia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;

/**
 * Popover View
 * 
 */
public class Popover extends CustomPopupWindow {
	
	protected final Context mContext;
	private final LayoutInflater mInflater;
	private final ViewGroup mRoot;
	private final FrameLayout mTitleFrame;
	private final TextView mTitleText;
	private final ViewGroup mFrame;
	private final int mFrameHeight;
	private View mContentView;
	/**
	 * LinearLayout.VERTICAL places the popover above or below the anchor; any other value places it
	 * left or right.
	 */
	protected int mOrientation = LinearLayout.VERTICAL;
	private Rect mAnchorRect;
    private int mRootWidth;
	private int mRootHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenTop;
	
	public Popover(View anchor) {
		super(anchor);
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (ViewGroup) mInflater.inflate(R.layout.popover, null);
		mTitleFrame = (FrameLayout) mRoot.findViewById(R.id.title_frame);
		mTitleText = (TextView) mRoot.findViewById(R.id.title_text);
		mFrame = (ViewGroup) mRoot.findViewById(R.id.frame);
		mFrameHeight = mFrame.getLayoutParams().height;
		// The inflated shell becomes the window content. This class's own setContentView overloads
		// put user content into mFrame instead.
		super.setContentView(mRoot);
	}
	
	/**
	 * Returns this {@code Popover}'s main/content {@code View}
	 * 
	 * @return {@code View} This {@code View} is the one set via
	 * {@link #setContentView(int)} or {@link #setContentView(View)}
	 */
	public View getContentView() {
		return mContentView;
	}

	/**
	 * Sets the main/content view from an id. The id will be used
	 * to inflate a new {@code View} instance.
	 * 
	 * @param layoutResID id of the layout to use; this id must not
	 * be 0 or {@code View.NO_ID}!
	 */
	@Override
	public void setContentView(int layoutResID) {
		setContentView(mInflater.inflate(layoutResID, null));
	}
	
	/**
	 * Sets the main/content view. The loaded content will be a direct
	 * child of the main/content view.
	 * 
	 * @param contentView the content view. {@code contentView}
	 * must not be {@code null}!
	 */
	@Override
	public void setContentView(View contentView) {
		setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Sets the main/content view and the layout parameters. The loaded
	 * content will be a direct child of the main/content view.
	 * 
	 * @param contentView the content view. {@code contentView}
	 * must not be {@code null}!
	 * @param layoutParams the (main/content) view's layout params.
	 * {@code layoutParams} must not be {@code null}!
	 */
	public void setContentView(View contentView, LinearLayout.LayoutParams layoutParams) {
		mContentView = contentView;
		// Each call adds another child to the frame and removes none. getContentView returns only
		// the most recent one.
		mFrame.addView(mContentView, layoutParams);
	}
	
	/**
	 * Sets this {@code Popover}'s title
	 * @param resId The title resource id
	 */
	public void setTitle(int resId) {
		setTitle(mContext.getText(resId).toString());
	}
	
	/**
	 * Sets this {@code Popover}'s title
	 * @param title The title string
	 */
	public void setTitle(String title) {
		// A null title hides the whole title frame, while an empty string shows an empty frame.
		if (title != null) {
			mTitleText.setText(title);
			mTitleFrame.setVisibility(View.VISIBLE);
		} else {
			mTitleFrame.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the popup.
	 */
	public void show() {
		preShow();
		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);
         
		// The anchor bounds are in screen coordinates, and all offsets below are computed from
		// them.
		mAnchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
         
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFrame.getLayoutParams().height = mFrameHeight;
        mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
		// A positive mHeight or mWidth overrides the measured size.
		mRootHeight = mHeight > 0 ? mHeight : mRoot.getMeasuredHeight();
		mRootWidth  = mWidth  > 0 ? mWidth  : mRoot.getMeasuredWidth();
		
		final Rect displayFrame = new Rect();
		// The visible display frame leaves out system bars. mScreenTop is where usable space
		// starts.
		anchor.getWindowVisibleDisplayFrame(displayFrame);
		mScreenWidth  = displayFrame.right - displayFrame.left;
		mScreenHeight = displayFrame.bottom - displayFrame.top;
		mScreenTop    = displayFrame.top;
         
		if (mOrientation == LinearLayout.VERTICAL) {
			showVertical();
		} else {
			showHorizontal();	// just try this
		}
	}
	
	private void showHorizontal() {
		int xOffset = 12;
		int yOffset = mAnchorRect.centerY() - mRootHeight / 2;
		
		if (yOffset + mRootHeight > mScreenHeight) {
			yOffset = mScreenHeight - mRootHeight + mScreenTop - 12;
		}
		if (yOffset < 0) {
			yOffset = mScreenTop;	// align to top
		}
		
		final int spaceLeft = mAnchorRect.left;
		final int spaceRight = mScreenWidth - mAnchorRect.right;
		// True when there is more room to the left of the anchor; the popover then goes on that
		// side.
		final boolean onLeft = spaceLeft > spaceRight;
		if (onLeft) {
			if (mRootWidth > spaceLeft) {
				// If the popover is too wide for the left side, the content frame is narrowed and
				// xOffset keeps its default of 12.
				mFrame.getLayoutParams().width = spaceLeft - anchor.getWidth();
			} else {
				xOffset = mAnchorRect.left - mRootWidth;
			}
		} else {
			// On the right side, the popover's left edge sits at the anchor's right edge.
			xOffset = mAnchorRect.right;
			if (mRootWidth > spaceRight) {
				mFrame.getLayoutParams().width = spaceRight;
			}
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
	}
	
	private void showVertical() {
		int xOffset = mAnchorRect.left - 12;
		// This keeps a 12 px margin on each side, 24 in total. For example, screen 480, anchor
		// left 400 and width 40, root 200: xOffset 388 overflows, so it becomes 388 - 160 + 24 =
		// 252, ending at 452.
		if (xOffset + mRootWidth + 24 > mScreenWidth) {
			// the content is too wide, so we just move it to the left
			xOffset = xOffset - (mRootWidth - anchor.getWidth()) + 24;
		} else if (anchor.getWidth() > mRootWidth) {
			// the anchor is wider than the content, so we center the content
			xOffset = mAnchorRect.centerX() - mRootWidth / 2;
		}
		
		int yOffset = 12;
		final int spaceAbove = mAnchorRect.top;
		final int spaceBelow = mScreenHeight - mAnchorRect.bottom;
		// The popover goes above the anchor when there is more room above than below.
		final boolean onTop = spaceAbove > spaceBelow;
		if (onTop) {
			if (mRootHeight > spaceAbove) {
				// If the popover is too tall for the space above, the content frame is shortened
				// and yOffset keeps its default of 12.
				mFrame.getLayoutParams().height = spaceAbove - anchor.getHeight();
			} else {
				yOffset = mAnchorRect.top - mRootHeight;
			}
		} else {
			// Below the anchor, the popover's top edge sits at the anchor's bottom edge.
			yOffset = mAnchorRect.bottom;
			if (mRootHeight > spaceBelow) {
				mFrame.getLayoutParams().height = spaceBelow;
			}
		}
		if (window != null) {
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
		}
	}
	
}
