/*
 * Button that shows a three-state check value only through its background drawable, with a flag
 * choosing radio-style or checkbox-style images. Partial and full check share the active image.
 * When a nonzero highlight color is set, the active background is tinted through ColorUtils, and
 * the filter is cleared again for the unchecked state.
 */
package com.misalia.messe.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.leipzigermesse.therapie.R;
import com.misalia.utils.ColorUtils;

public class ExCheckbox extends AppCompatButton
{

	/**
	 * State for unchecked (default).
	 */
	public static final int STATUS_UNCHECKED = 0;

	/**
	 * State for partially checked.
	 */
	public static final int STATUS_CHECKED_PARTIALLY = 1;


	/**
	 * State for checked.
	 */
	public static final int STATUS_CHECKED = 2;


	/**
	 * Checked state.
	 */
	private int mStatus;

	/**
	 * Background color when checked (or partially checked).
	 */
	private int mHighlightColor;

    /**
     * use radio button resources?
     */
    private boolean radio;


    public ExCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		// Resets any value the superclass constructor may have passed to the overridden
		// setHighlightColor, so no tint applies until a caller sets one.
		mHighlightColor = 0;
		init();
    }


	public ExCheckbox(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

    private void init() {
        showCheckedStatus(mStatus);
    }

    public void setRadio(boolean radio) {
        this.radio = radio;
        // Redraws at once, so switching style takes effect without a status change.
        showCheckedStatus(mStatus);
    }

    public boolean isRadio() {
        return radio;
    }


    @Override
    public void setHighlightColor(int color) {
        // Only stored; the tint is applied at the next redraw from setCheckedStatus or setRadio.
        mHighlightColor = color;
    }


    private void showCheckedStatus(int status) {
        if (radio) {
            switch (status) {
                case STATUS_UNCHECKED:
                    setBackgroundResource(R.drawable.radio_default);
                    break;
                case STATUS_CHECKED_PARTIALLY:
                    setBackgroundResource(R.drawable.radio_active);
                    break;
                case STATUS_CHECKED:
                    setBackgroundResource(R.drawable.radio_active);
                    break;
            }
        } else {
            switch (status) {
                case STATUS_UNCHECKED:
                    setBackgroundResource(R.drawable.cb_default);
                    break;
                case STATUS_CHECKED_PARTIALLY:
                    setBackgroundResource(R.drawable.cb_active);
                    break;
                case STATUS_CHECKED:
                    setBackgroundResource(R.drawable.cb_active);
                    break;
            }
        }
        tintIcon(status);
    }

    private void tintIcon(int status) {
        // With a highlight color of 0, the background filter is left untouched in every state.
        if (mHighlightColor != 0) {
            if (status == STATUS_CHECKED || status == STATUS_CHECKED_PARTIALLY) {
                ColorUtils.setTintColor(getBackground(), mHighlightColor);
            } else {
                getBackground().setColorFilter(null);
            }
        }
    }

    public void setCheckedStatus(int status) {
		// Setting the same status again does nothing, not even a re-tint. An unknown value keeps
		// the previous background image but is still stored.
		if (mStatus != status) {
            showCheckedStatus(status);
            mStatus = status;
		}
	}

	public int getCheckedStatus() {
		return mStatus;
	}
}
