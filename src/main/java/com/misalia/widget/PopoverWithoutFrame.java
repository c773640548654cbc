package com.misalia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.leipzigermesse.therapie.R;

/**
 * Popover placed beside an anchor view. Content views are added inside mRoot, which is inflated
 * from popover_without_frame.
 */
public class PopoverWithoutFrame extends CustomPopupWindow {
	/**
	 * Values for setAnimStyle. ANIM_AUTO, the default, and any unknown value leave the window
	 * animation unchanged.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER_VERTICAL = 3;
	public static final int ANIM_GROW_FROM_CENTER_HORIZONTAL = 4;
	public static final int ANIM_REFLECT = 5;
	public static final int ANIM_AUTO = 6;

	protected final Context mContext;

	private Object mTag;
	private final LayoutInflater mInflater;
	private final ViewGroup mRoot;
	private int animStyle;
	private View mContentView;
	protected int mOrientation = LinearLayout.VERTICAL;

	private Rect mAnchorRect;

	private int mRootHeight;
	// height and width of the screen
	private int mScreenHeight, mScreenWidth;
	// top of the screen
	private int mScreenTop;

	private int mRootWidth;

	public PopoverWithoutFrame(View anchor) {
		super(anchor);
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRoot = (ViewGroup) mInflater.inflate(R.layout.popover_without_frame, null);
		animStyle = ANIM_AUTO;

		// mRoot becomes the window content; the setContentView overloads below add views inside
		// it.
		super.setContentView(mRoot);
	}

	/**
	 * Set Tag for the popover
	 * 
	 * @param tag
	 *            {@link Object}
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}

	/**
	 * Gets the Tag object associated with the popover
	 */
	public Object getTag() {
		return mTag;
	}

	/**
	 * Get Container view
	 */
	public View getContentView() {
		return mContentView;
	}

	/**
	 * Get Context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * When popover needs to contain more items rather than just a list, you can
	 * use this method and pass the id of any layout.
	 * 
	 * @param layoutID
	 *            Layout-id to inflate
	 */
	public void setContentView(int layoutID) {
		setContentView(mInflater.inflate(layoutID, null));
	}

	/**
	 * Use this method to set your custom layout for the popover.
	 * 
	 * @param root
	 *            Layout to be used for creating popover
	 */
	public void setContentView(View root) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(root, params);
	}

	/**
	 * Use this method to set your custom layout for the popover.
	 * 
	 * @param root
	 *            Layout to be used for creating popover
	 */
	public void setContentView(View root, LinearLayout.LayoutParams params) {
		// Each call adds another child to mRoot and earlier ones stay. getContentView returns only
		// the last one.
		mContentView = root;
		mRoot.addView(mContentView, params);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * Show quickaction popover. Popover is automatically positioned, depending
	 * upon space available.
	 * 
	 */
	public void show() {
		// preShow runs first so subclasses can fill the content before it is measured.
		preShow();
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		mAnchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		// Layout params are reset to WRAP_CONTENT on every show. This clears a height or width
		// shrunk by an earlier show before measuring again.
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// A positive mHeight or mWidth overrides the measured size.
		mRootHeight = (mHeight > 0) ? mHeight : mRoot.getMeasuredHeight();
		mRootWidth = (mWidth > 0) ? mWidth : mRoot.getMeasuredWidth();

		Rect r = new Rect();
		anchor.getWindowVisibleDisplayFrame(r);

		mScreenWidth = r.right - r.left;
		mScreenHeight = r.bottom - r.top;

		mScreenTop = r.top;

		if (mOrientation == LinearLayout.VERTICAL)
			showVertical();
		else
			showHorizontal();
	}

	private void showVertical() {
		int xPos = mAnchorRect.left - 12;
		int yPos = 12;

		// Shift window horizontally to ensure it is within the visible area
		if (mRootWidth + xPos + 24 > mScreenWidth) {
			xPos = xPos - (mRootWidth - anchor.getWidth()) + 24;
		} else if (anchor.getWidth() > mRootWidth) {
			// If anchor is wider than the popover, center the popover on the anchor
			xPos = mAnchorRect.centerX() - (mRootWidth / 2);
		}

		// Check if there is space for popover to be drawn above or below
		boolean onTop = false;
		int spaceBelow = mScreenHeight - mAnchorRect.bottom;

		// if (spaceAboveAnchor > spaceBelowAnchor)
		onTop = (mAnchorRect.top > spaceBelow) ? true : false;

		// Popover is rendered above the anchor if there is more space available above
		if (onTop) {
			int spaceAboveWithOffset = mAnchorRect.top;

			// resize the popover by setting the height if it does not fit above the anchor
			if (mRootHeight > spaceAboveWithOffset) {
				// set height to spaceabove. -anchor.getheight so that the popover
				// does not show immediately above the anchor.
				mRoot.getLayoutParams().height = spaceAboveWithOffset - anchor.getHeight();
			} else {
				yPos = mAnchorRect.top - mRootHeight;
			}

		} else {
			// Popover is rendered below the anchor if not enough space above the anchor
			yPos = mAnchorRect.bottom;
			int spaceAvailable = spaceBelow;

			// popover is longer than the screen space. cut off the bottom
			if (mRootHeight > spaceAvailable)
				mRoot.getLayoutParams().height = spaceAvailable;
		}

		// Animate the popover
		setAnimationStyle(mAnchorRect.centerX(), onTop);
		
		if (window != null) {
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		}
	}

	private void showHorizontal() {
		// Centred vertically on the anchor, then moved to stay within the visible frame.
		int yPos = mAnchorRect.centerY() - mRootHeight / 2;

		// if vertical space is not enough, shift popover vertically
		if ((yPos + mRootHeight) > mScreenHeight)
			yPos = mScreenHeight - mRootHeight + mScreenTop;

		// if popover is too big, shift vertically to top most space
		if (yPos < 0)
			yPos = mScreenTop;

		boolean onSide = false;
		int xPos = 12;
		int spaceLeft = mAnchorRect.left;
		int spaceRight = mScreenWidth - mAnchorRect.right;

		// onSide true places the popover to the left of the anchor.
		onSide = (mAnchorRect.left > spaceRight) ? true : false;

		// more space on the left of the anchor than on the right
		if (onSide) {
			int spaceAvailable = spaceLeft;
			// if popover width is greater than available space, set width to available space
			if (mRootWidth > spaceAvailable)
				mRoot.getLayoutParams().width = spaceAvailable - anchor.getWidth();
			else
				xPos = mAnchorRect.left - mRootWidth;

			// Draw popover to the right of the anchor
		} else {
			xPos = mAnchorRect.right;
			// limit horizontally
			if (mRootWidth > spaceRight)
				mRoot.getLayoutParams().width = spaceRight;
		}

		// Animate the popover
		setAnimationStyle(mAnchorRect.centerY(), onSide);

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * The first argument is the anchor centre coordinate; only animStyle and onTop choose the
	 * style.
	 */
	private void setAnimationStyle(int anchorCenter, boolean onTop) {
		int screenWidth = (mOrientation == LinearLayout.VERTICAL) ? mScreenWidth : mScreenHeight;
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER_VERTICAL:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_CenterVertical
					: R.style.Animations_PopDownMenu_CenterVertical);
			break;

		case ANIM_GROW_FROM_CENTER_HORIZONTAL:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_CenterHorizontal
					: R.style.Animations_PopDownMenu_CenterHorizontal);
			break;

		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		default:
			break;
		}
	}
}
