package com.misalia.messe.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;

/**
 * Row of the filter dialog's first level: the name of a criterion and, below it in the highlight
 * color, what is chosen for it. Tapping the row opens the criterion.
 */
public class SearchCriteriaRow extends LinearLayout {

	private final TextView mMainText;
	private final TextView mSubText;

	public SearchCriteriaRow(Context context, int highlightColor) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.search_criteria_row, this, true);
		mMainText = (TextView) findViewById(R.id.mainText);
		mSubText = (TextView) findViewById(R.id.selectionText);
		mSubText.setTextColor(highlightColor);
	}

	public void setMainText(String text) {
		mMainText.setText(text);
	}

	/**
	 * An empty text hides the second line.
	 */
	public void setSubText(String text) {
		mSubText.setText(text);
		mSubText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
