/*
 * Binds event contact items to rows of a sectioned list, each row showing the item's display name
 * and free text. Section captions come from the item's own caption whatever the grouping value.
 * The row's view holder is stored as a view tag keyed by the row layout id, and both getView and
 * the setViewTag override use that same key.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.EventContactData;

import java.util.ArrayList;
import java.util.List;

public class AuthorInfoAdapter extends SectionAdapter<EventContactData> {

    public static final int GROUP_BY_NAME = 1;

	private static final int VIEW_LAYOUT_ID = R.layout.event_contact_row;

	private final LayoutInflater mLayoutInflater;

	public AuthorInfoAdapter(Context context) {
		this(context, new ArrayList<EventContactData>());
	}

	public AuthorInfoAdapter(Context context, List<EventContactData> items) {
		super(context, items);
		mLayoutInflater = LayoutInflater.from(context);
	}

	private static class ViewHolder {

		TextView text1;
		TextView text2;
	}

	@Override
	protected String getCaption(EventContactData item, int itemGroupBy) {

		// Every grouping value, GROUP_BY_NAME included, falls through to the item's own caption.
		switch (itemGroupBy) {

			case GROUP_BY_NAME:
			default:
				return item.getCaption();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// A recycled view with no holder under the layout-id key is not reused but is inflated
		// afresh.
		if ((convertView == null) || (convertView.getTag(VIEW_LAYOUT_ID) == null)) {

			convertView = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);

			viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
			viewHolder.text2 = (TextView) convertView.findViewById(R.id.text2);

			// The holder is stored under the layout-id key through the overridden setViewTag, so
			// the lookup in the else branch finds it.
			setViewTag(convertView, viewHolder);

			setHeadTag(convertView, null);
		}
		else {

			viewHolder = (ViewHolder) convertView.getTag(VIEW_LAYOUT_ID);
		}

		final EventContactData item = getItem(position);
		viewHolder.text1.setText(item.getDisplayName());
        viewHolder.text2.setText(item.getFreeText());

		return convertView;
	}

	@Override
	protected void setViewTag(View view, Object tag) {

		// View.setTag with a key needs a resource id, so the row layout id serves as the key.
		view.setTag(VIEW_LAYOUT_ID, tag);
	}
}
