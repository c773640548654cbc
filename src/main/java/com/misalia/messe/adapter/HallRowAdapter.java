package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.Hall;

import java.util.List;

/**
 * Shows each hall as "name / stand".
 */
public class HallRowAdapter extends ArrayAdapter<Hall> {

	private final LayoutInflater mInflater;
	private final int mResId;

	public HallRowAdapter(Context context, int resId, List<Hall> halls) {
		
		super(context, resId, halls);
		mInflater = LayoutInflater.from(context);
		mResId = resId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null || mInflater == null) {
			
			convertView = mInflater.inflate(mResId, null);

			holder = new ViewHolder();
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			convertView.setTag(holder);
			holder.hall = (TextView) convertView.findViewById(R.id.hallText);

		} else {
			// Get the ViewHolder back to get fast access to the views
			holder = (ViewHolder) convertView.getTag();
		}
		// Bind the data efficiently with the holder.
		
		String name = getItem(position).name;
		String stand = getItem(position).stand;
		
		// For name "Hall 2" and stand "C10" this gives "Hall 2 / C10"; a null field prints as
		// "null".
		holder.hall.setText(String.format("%s / %s", name, stand));

		return convertView;
	}

	private static class ViewHolder {
	    public TextView  hall;
	}
}
