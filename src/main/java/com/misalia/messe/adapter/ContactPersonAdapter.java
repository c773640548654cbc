/*
 * Array-backed list adapter for contact persons. Each row shows a name line, prefixed with the
 * academic title when there is one, and a position and department line. Rows are reused through a
 * holder kept as the view tag. addContact passes the item at a position and the stored context to
 * the ContactsManager singleton.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.ContactsManager;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.model.FairConfiguration;

import java.util.List;

public class ContactPersonAdapter extends ArrayAdapter<ContactPersonData> {

	private final Context context;
	private final LayoutInflater mLayoutInflater;
	private final FairConfiguration mFairConfig;

	public ContactPersonAdapter(Context context, List<ContactPersonData> objects) {

		// The resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, objects);
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);
		mFairConfig = MesseLeipzigApp.getInstance().getFairConfiguration();
	}

	private static class ViewHolder {

		TextView text1;
		TextView text2;
	}

	private View getNewLayout(final int position, View convertView, ContactPersonData dataItem) {

		ViewHolder viewHolder;

		// A recycled view with no holder tag is inflated afresh.
		if ((convertView == null) || (convertView.getTag() == null)) {

			convertView = mLayoutInflater.inflate(R.layout.exhibitor_contact_person_new_row, null);

			viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
			viewHolder.text2 = (TextView) convertView.findViewById(R.id.text2);

			convertView.setTag(viewHolder);
		}
		else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		// For example, first "Jane", last "Doe" and academic "Dr." give "Dr. Jane Doe".
		String title = String.format("%s %s", dataItem.getFirstName(), dataItem.getLastName());
		if (dataItem.getAkadTitle().length() > 0) {

			title = String.format("%s %s", dataItem.getAkadTitle(), title);
		}
		// With both names empty and no academic title, the format leaves only the single space, so
		// the length must exceed 1. Otherwise the placeholder string resource is shown.
		if (title.length() > 1) {

			viewHolder.text1.setText(title);
		}
		else {

			viewHolder.text1.setText(R.string.ContactPerson_ContactInfo);
		}

		// For example, position "Manager" with department "Sales" gives "Manager, (Sales)", and a
		// department alone gives ", (Sales)".
		if ((dataItem.getPosition().length() > 0) || (dataItem.getDepartment().length() > 0)) {

			title = String.format("%s", dataItem.getPosition());
			if (dataItem.getDepartment().length() > 0) {
				title = title.concat(", (" + dataItem.getDepartment() + ")");
			}
			viewHolder.text2.setText(title);
		}
		else {

			// The text is cleared so a recycled row does not show the previous person's position.
			viewHolder.text2.setText("");
		}

		return convertView;
	}

	/**
	 * Hands the contact at the given position, together with the adapter's context, to
	 * ContactsManager.checkAddContact.
	 */
	protected void addContact(int position) {

		final ContactPersonData contactPerson = getItem(position);
		ContactsManager.getInstance().checkAddContact(contactPerson, context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ContactPersonData dataItem = getItem(position);
		return getNewLayout(position, convertView, dataItem);
	}
}
