package com.misalia.messe.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.leipzigermesse.therapie.R;

import java.util.List;

/**
 * Lets the user choose what a list is sorted by and in which direction. The caller reads the
 * choice with getSortId and getSortDirection when its listener gets BUTTON_POSITIVE.
 */
public class SortDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final RadioGroup mItemGroup;
	private final RadioGroup mDirectionGroup;
	private DialogInterface.OnClickListener mListener;

	/**
	 * @param sortId        0-based index of the preselected item; out of range preselects none
	 * @param sortDirection 0 = default (ascending), 1 = inverse
	 */
	public SortDialog(Context context, List<String> items, int sortId, int sortDirection) {
		super(context);
		setTitle(R.string.Sort_Dialog_Title);

		mItemGroup = new RadioGroup(context);
		for (String item : items) {
			addButton(mItemGroup, item);
		}
		check(mItemGroup, sortId);

		mDirectionGroup = new RadioGroup(context);
		addButton(mDirectionGroup, context.getString(R.string.Sort_Direction_Default));
		addButton(mDirectionGroup, context.getString(R.string.Sort_Direction_Inverse));
		check(mDirectionGroup, sortDirection);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding, padding, 0);
		content.addView(mItemGroup);
		content.addView(mDirectionGroup);
		setView(content);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	private static void addButton(RadioGroup group, String text) {
		RadioButton button = new RadioButton(group.getContext());
		button.setId(View.generateViewId());
		button.setText(text);
		group.addView(button);
	}

	private static void check(RadioGroup group, int index) {
		if (index >= 0 && index < group.getChildCount()) {
			((RadioButton) group.getChildAt(index)).setChecked(true);
		}
	}

	/**
	 * Index of the checked button, or -1 when none is checked.
	 */
	private static int getCheckedIndex(RadioGroup group) {
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener != null) {
			mListener.onClick(this, which);
		}
	}

	public int getSortId() {
		return getCheckedIndex(mItemGroup);
	}

	public int getSortDirection() {
		return getCheckedIndex(mDirectionGroup);
	}
}
