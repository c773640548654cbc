/*
 * Title bar view inflated from a layout that supplies a home button, left and right images, a
 * title and a container for action buttons. The child views are bound in onFinishInflate, so every
 * other method relies on inflation having finished. setMode switches between three visibility and
 * title-alignment presets, and the static init methods apply the home preset plus a title and
 * navigation colors from the app's fair configuration. Action buttons are inflated per id, kept in
 * a sparse array and appended to the container. Clicks on them and on the left image go to the
 * registered listener with the view's id, while the home button asks a tablet host to show its
 * dashboard.
 */
package com.misalia.messe.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.ui.tablet.TabletActivity;

/**
 * Actionbar
 */
public class ActionBar extends FrameLayout implements View.OnClickListener {

	public interface OnActionBarListener {

		void onActionButtonClick(View view, int buttonId);
		
		void onHomeButtonClick();
	}
	
	public static final int MODE_HOME = 0;

	public static final int MODE_ACTION = 1;

	public static final int MODE_FRAGMENT = 2;

	/**
	 * Keyed by the caller's button id; the values are the inflated row wrappers, which is what
	 * removeActionButton takes out of the container.
	 */
	private final SparseArray<View> mActionButtons = new SparseArray<View>();

	private ViewGroup mButtonContainer;

	private ViewGroup mContainer;

    private int mMode;

	private OnActionBarListener mOnActionBarListener;

	private ImageButton mHomeButton;

	private ImageView mLeftImage;

	private ImageView mRightImage;

	private TextView mTitleText;

	/**
	 * Color string, parsed with Color.parseColor each time the left image or the home button is
	 * tinted.
	 */
	private String mTextColor;

	/**
	 * Applied as an SRC_ATOP filter only when an icon-only button is added, so it must be set
	 * before addActionButton to affect that button.
	 */
	private int mForeGroundColor;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.action_bar, this);
	}
	
	/**
	 * If the id was already added, the stored view is returned and the new drawable is not
	 * applied. Otherwise this inflates a wrapper row, tints the drawable with the foreground
	 * color, and gives the inner ImageButton the id and this as its click listener. That
	 * ImageButton is what it returns.
	 */
	public View addActionButton(Drawable drawable, int id) {
		View button = mActionButtons.get(id);
		if (button == null) {
			ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(
			        R.layout.action_bar_image_button, null);
			ImageButton imageButton = (ImageButton) viewGroup.findViewById(R.id.actionImageButton);
			drawable.setColorFilter(mForeGroundColor, PorterDuff.Mode.SRC_ATOP);
			imageButton.setImageDrawable(drawable);
			imageButton.setOnClickListener(this);
			imageButton.setId(id);
			mActionButtons.put(id, viewGroup);
			mButtonContainer.addView(viewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			button = imageButton;
		}
		return button;
	}

	/**
	 * Variant with a visible label: here the whole wrapper row gets the id and the click listener,
	 * so onClick receives the wrapper. The drawable is not tinted in this variant.
	 */
	public View addActionButton(Drawable drawable, int id, String text)
	{
		View button = mActionButtons.get(id);
		if (button == null) {
			ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(
			        R.layout.action_bar_image_button, null);
			ImageButton imageButton = (ImageButton) viewGroup.findViewById(R.id.actionImageButton);
			TextView textView = (TextView) viewGroup.findViewById(android.support.v4.R.id.text);
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			imageButton.setImageDrawable(drawable);
			viewGroup.setOnClickListener(this);
			viewGroup.setId(id);
			mActionButtons.put(id, viewGroup);
			mButtonContainer.addView(viewGroup, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			
			// Shifts the title right by the container's current width; before the first layout
			// pass that width is 0, so no padding results.
			mTitleText.setPadding(mButtonContainer.getWidth(), 0, 0, 0);

			button = imageButton;
		}
		return button;
	}

	/**
	 * Pads the title before the new button is added, so the padding reflects the container width
	 * without this button.
	 */
	public View addActionButton(int resId, int id) {
		showActionButton();
		return addActionButton(getContext().getResources().getDrawable(resId), id);
	}

	/**
	 * Clears both the views and the id map, so a later add with a reused id inflates a new row.
	 */
	public void clearActionButtons() {
		mButtonContainer.removeAllViews();
		mActionButtons.clear();
	}

	public ImageView getLeftImageView() {
		return mLeftImage;
	}

	public int getMode() {
		return mMode;
	}

	public OnActionBarListener getOnActionButtonClickListener() {
		return mOnActionBarListener;
	}

	public ImageView getRightImageView() {
		return mRightImage;
	}

	@Override
	public void onClick(View view) {
		// Compared by reference: only the bound home button takes this branch, and nothing from it
		// reaches the listener.
		if (view == mHomeButton) {
			if (view.getId() == R.id.actionHomeButton) {
				if (getContext() instanceof TabletActivity) {
					((TabletActivity) getContext()).showDashboardFragment(false);
				}
			}
		} else if (mOnActionBarListener != null) {
			// Action buttons and the left image arrive here; with no listener set, the click is
			// dropped.
			mOnActionBarListener.onActionButtonClick(view, view.getId());
		}
	}

	/**
	 * Removes the wrapper stored under the id; unknown ids are ignored.
	 */
	public void removeActionButton(int id) {
		View button = mActionButtons.get(id);
		if (button != null) {
			mButtonContainer.removeView(button);
			mActionButtons.delete(id);
		}
	}

	public void setBackgroundOverlay(int resId) {
		mContainer.setBackgroundResource(resId);
	}

	public void setForeGroundColor(int color) {
    	mForeGroundColor = color;
    }

	/**
	 * Multiplies the drawable with the configured text color when one is set; a null drawable
	 * hides the view instead.
	 */
	public void setLeftImage(Drawable d) {
		if (mTextColor != null && d != null) {
			d.setColorFilter(Color.parseColor(mTextColor), PorterDuff.Mode.MULTIPLY);
		}
		mLeftImage.setImageDrawable(d);
		mLeftImage.setVisibility(d != null ? View.VISIBLE : View.GONE);
	}

	public void setLeftImage(int resid) {
		setLeftImage(getResources().getDrawable(resid));
	}

	/**
	 * An unknown mode value is stored but changes no views.
	 */
	public void setMode(int mode) {
		mMode = mode;
		switch (mMode) {
		case MODE_HOME:
			mHomeButton.setVisibility(View.GONE);
			mLeftImage.setVisibility(View.VISIBLE);
			mTitleText.setGravity(Gravity.CENTER);
			break;
		case MODE_ACTION:
			mHomeButton.setVisibility(View.VISIBLE);
			mLeftImage.setVisibility(View.GONE);
			mTitleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			break;
		case MODE_FRAGMENT:
			mHomeButton.setVisibility(View.GONE);
			mLeftImage.setVisibility(View.GONE);
			mTitleText.setGravity(Gravity.CENTER);
			break;
		}
	}

	public void setOnActionButtonClickListener(OnActionBarListener onActionButtonClickListener) {
		mOnActionBarListener = onActionButtonClickListener;
	}

	public void setRightImage(Drawable d) {
		mRightImage.setImageDrawable(d);
		mRightImage.setVisibility(d != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * A resource id of 0 hides the view.
	 */
	public void setRightImage(int drawableRes) {
		mRightImage.setImageResource(drawableRes);
		mRightImage.setVisibility(drawableRes != 0 ? View.VISIBLE : View.GONE);
	}

	public void setTextColor(String color) {
	    mTextColor = color;
    }

	public void setTitle(CharSequence text) {
		mTitleText.setText(text);
	}

	public void setTitle(int resId) {
		mTitleText.setText(resId);
	}
	
	/**
	 * Expects a text color string to be set beforehand, since it is parsed on every call. Showing
	 * adds 54dp of right padding to the title; hiding leaves the padding as it was.
	 */
	public void showHomeButton(boolean show) {
		if (mHomeButton != null) {
			mHomeButton.setColorFilter(Color.parseColor(mTextColor), PorterDuff.Mode.MULTIPLY);
		    mHomeButton.setVisibility(show? View.VISIBLE : View.GONE);
		    if (show) {
		    	mTitleText.setPadding(0, 0, getPixelsFromDp(54), 0);
		    }
		}
	}

    /**
     * Rounds to the nearest pixel: at density 2.0, 54dp gives 54*2+0.5 = 108.5, which truncates to
     * 108.
     */
    private int getPixelsFromDp(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
	
	private void showActionButton() {
		mTitleText.setPadding(mButtonContainer.getWidth(), 0, 0, 0);
	}
    

	@Override
	protected void onFinishInflate() {
		mTitleText = (TextView) findViewById(R.id.actionTitleText);

		mContainer = (ViewGroup) findViewById(R.id.actionContainer);
		mHomeButton = (ImageButton) findViewById(R.id.actionHomeButton);
		mLeftImage = (ImageView) findViewById(R.id.actionLeftImage);
		mLeftImage.setOnClickListener(this);
		mButtonContainer = (ViewGroup) findViewById(R.id.actionButtonContainer);
		mRightImage = (ImageView) findViewById(R.id.actionRightImage);
		
		mHomeButton.setOnClickListener(this);
		// The default mode is MODE_ACTION until a caller or init switches it.
		setMode(MODE_ACTION);
		
		super.onFinishInflate();
	}

	/**
	 * Reads the private title view directly, which is possible because this method is in the same
	 * class. The foreground color is set here, so action buttons added afterwards are tinted with
	 * it.
	 */
	public static void init(ActionBar actionBar, int titleResId) {
		actionBar.setMode(ActionBar.MODE_HOME);
		actionBar.setTitle(titleResId);
		FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
		if (config != null) {
			actionBar.setBackgroundColor(config.getNavigationBackgroundColor());
			actionBar.mTitleText.setTextColor(config.getNavigationForegroundColor());
			actionBar.setTextColor(config.getTextColor());
			actionBar.setForeGroundColor(config.getNavigationForegroundColor());
		}
	}

	/**
	 * Same as the resource-id variant, but takes a literal title.
	 */
	public static void init(ActionBar actionBar, String title) {
		actionBar.setMode(ActionBar.MODE_HOME);
		actionBar.setTitle(title);
		FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
		if (config != null) {
			actionBar.setBackgroundColor(config.getNavigationBackgroundColor());
			actionBar.mTitleText.setTextColor(config.getNavigationForegroundColor());
			actionBar.setTextColor(config.getTextColor());
			actionBar.setForeGroundColor(config.getNavigationForegroundColor());
		}
	}
}
