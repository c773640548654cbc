/*
 * Lists halls by name in the platform's one-line list row, each with a hall-map icon, and
 * highlights one position chosen through setSelection. The chosen position lives in selectedPos;
 * setSelection redraws the list, and getView gives that row the app's pressed-state background and
 * every other row the normal one.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.HallData;

import java.util.List;

public class HallAdapter extends ArrayAdapter<HallData> {
	private static final int NOT_SELECTED = -1;
	private int mSelectedItemIndex;

	private final LayoutInflater mLayoutInflater;

	/**
	 * NOT_SELECTED (-1) matches no position, so no row is highlighted until setSelection is
	 * called.
	 */
	private int selectedPos = NOT_SELECTED;

	public HallAdapter(Context context, List<HallData> halls) {
		super(context, 0, halls);
		mLayoutInflater = LayoutInflater.from(context);
	}

	public int getSelectedItemIndex() {
		return selectedPos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Icon and padding are set only for newly inflated rows, since recycled rows keep them.
		if (convertView == null || convertView.getTag() == null) {

			convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
			holder = new ViewHolder();

			holder.text = (TextView) convertView.findViewById(android.R.id.text1);
			holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_hallmap, 0, 0, 0);
			holder.text.setCompoundDrawablePadding(20);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HallData hall = getItem(position);
		holder.text.setText(hall.getName());

		holder.text.setTextColor(Color.parseColor("#333333"));

		// Set on every bind because a recycled row may still carry the other background.
		if (position == selectedPos) {
			Drawable selectedDrawable = MesseLeipzigApp.getInstance().getListBgPressedDrawable();
			convertView.setBackgroundDrawable(selectedDrawable);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg_normal);
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView  text;
	}

    /**
     * Any int is accepted; passing NOT_SELECTED removes the highlight.
     */
    public void setSelection(int position) {
		selectedPos = position;
		notifyDataSetChanged();
	}
}
