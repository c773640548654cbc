/*
 * Lists fair ticket prices as key and value rows, the key being a localized string found by name
 * from the ticket type. The name is "FairInfo_TicketType_" plus the type, with spaces turned into
 * underscores, resolved at runtime through Resources.getIdentifier in the app's package, so each
 * ticket type needs a matching string resource.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.FairTicket;

import java.util.List;

public class PriceAdapter extends ArrayAdapter<FairTicket> {

	private final LayoutInflater mInflater;

	public PriceAdapter(Context context, List<FairTicket> list) {
		super(context, 0, list);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.key_value_row, null);

			holder = new ViewHolder();
			holder.key = (TextView) convertView.findViewById(R.id.keyText);
			holder.value = (TextView) convertView.findViewById(R.id.valueText);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FairTicket ticket = getItem(position);

		// Example: type "Day ticket" gives "FairInfo_TicketType_Day_ticket"; the replacement runs
		// on the whole formatted name.
		String resName = String.format("FairInfo_TicketType_%s", ticket.getType()).replace(" ", "_");
		int resId = getContext().getResources().getIdentifier(resName, "string", getContext().getPackageName());
		holder.key.setText(resId);
		holder.value.setText(ticket.getPrice());
		// Clears any compound drawable on the value text so nothing shows next to the price.
		holder.value.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		return convertView;
	}

	private static class ViewHolder {
		public TextView  key;
		public TextView  value;
	}
}
