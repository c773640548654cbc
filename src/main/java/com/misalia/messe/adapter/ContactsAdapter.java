/*
 * Binds contact people to rows of a sectioned list and narrows them with a name search. The
 * constructor makes mItems and mOriginalItems the same list. add appends to mItems while holding
 * mOriginalItems' lock, and the filter copies mOriginalItems under the same lock before matching.
 * publishResults passes the matches to swapItems and points mItems at them, so getCount, getItem
 * and getView read the filtered list until an empty search restores the original. getCaption
 * supplies each person's section heading.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends SectionAdapter<ContactPersonData> 
									implements View.OnClickListener {

	public static final int GROUP_BY_NAME =  1;

	/**
	 * The layout id doubles as the key for the row's keyed view tag, which View.setTag(int,
	 * Object) requires to be a resource id; setViewTag stores the holder under this key and
	 * getView reads it back the same way.
	 */
	private static final int VIEW_LAYOUT_ID = R.layout.contacts_list_row;
	private static final int NOT_SELECTED = -1;

	private int selectedPos = NOT_SELECTED;

	private Filter mFilter;
	/**
	 * Full, unfiltered list, and also the lock object shared by add and performFiltering.
	 */
	private final ArrayList<ContactPersonData> mOriginalItems;
	/**
	 * List currently shown: it starts as the same object as mOriginalItems and is replaced by each
	 * filter result.
	 */
	private ArrayList<ContactPersonData> mItems;

	private static class ViewHolder {
		TextView nameText;
		TextView companyText;
		TextView positionText;
		ImageView image;
	}

    public ContactsAdapter(Context context) {
    	this(context, new ArrayList<ContactPersonData>());
    }

	public ContactsAdapter(Context context, ArrayList<ContactPersonData> items) {
		super(context, items);

		mItems = items;
		mOriginalItems = mItems;
	}

	public void add(Collection<ContactPersonData> data) {
		synchronized (mOriginalItems) {
			mItems.addAll(data);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems.size();
	}

	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new FilterClass();
		}
		
		return mFilter;
	}

	public ContactPersonData getItem(int index) {
		return mItems.get(index);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row without a holder under the layout-id key is treated like no row at all,
		// and a fresh one is inflated.
		if (row == null || (row.getTag(VIEW_LAYOUT_ID) == null)) {
			row = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);
			holder = new ViewHolder();
			holder.nameText 	= (TextView) row.findViewById(R.id.nameText);
			holder.companyText	= (TextView) row.findViewById(R.id.companyText);
			holder.positionText = (TextView) row.findViewById(R.id.positionText);
			holder.image 		= (ImageView) row.findViewById(R.id.ProfilImage);

			setViewTag(row, holder);
			setHeadTag(row, null);
		} else
			holder = (ViewHolder) row.getTag(VIEW_LAYOUT_ID);

		final ContactPersonData person = getItem(position);
		
		// The image view's tag remembers which person it shows, so an identity match skips
		// reloading the photo when the same person is bound to the same row again.
		if(holder.image.getTag() != person) {
			holder.image.setTag(person);
			String imageUrl = person.getPhotoUrl();
			// The photo URL goes through getFairUrl first. When the result is empty, the
			// no-contact placeholder is shown instead of calling the image loader.
			imageUrl = MesseLeipzigApp.getFairUrl(imageUrl);
			if (!TextUtils.isEmpty(imageUrl)) {
				ImageLoader.getInstance().displayImage(imageUrl, holder.image);
			} else {
				
			holder.image.setImageResource(R.drawable.ic_list_no_contact);
			}
		}

		holder.nameText.setText(person.getFullName());
		holder.companyText.setText(person.getCompany());
		
		// Same identity check as for the image: the position text is only rewritten when the row
		// now shows a different person.
		if(holder.positionText.getTag() != person) {
			holder.positionText.setTag(person);
			holder.positionText.setText(person.getPosition());
		}

		return row;
	}

	public void setSelection(int pos) {
		selectedPos = pos;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected String getCaption(ContactPersonData listItem, int field) {
		// The heading is Utils.getFirstAlphanumeric of the last name, upper-cased in the device
		// locale; the field argument is not used.
		return Utils.getFirstAlphanumeric(listItem.getLastName()).toUpperCase(Locale.getDefault());
	}

	@Override
	protected void setViewTag(View row, Object tag) {
		row.setTag(VIEW_LAYOUT_ID, tag);
	}

	public class FilterClass extends Filter {
		/**
		 * Returns the first l characters, or the whole string when it is shorter, because
		 * substring then throws an IndexOutOfBoundsException subtype. Example: ("li", 3) gives
		 * "li", which can never equal a three-letter query.
		 */
		private String getFirstLetters(String s, int l) {
			String ret = null;
			
			try {
				ret = s.substring(0, l);
			} catch (IndexOutOfBoundsException e) {
				ret = s;
			}
		
			return ret;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// A null or empty query skips matching and hands back mOriginalItems itself as the
			// result.
			if (constraint != null && constraint.length() != 0) {
				final ArrayList<ContactPersonData> data = new ArrayList<ContactPersonData>();
				final String cLower = constraint.toString().toLowerCase(Locale.getDefault());
				final ArrayList<ContactPersonData> source;
				// Copying under the lock lets this loop, which Filter runs off the UI thread,
				// iterate while add may append to the list.
				synchronized (mOriginalItems) {
					source = new ArrayList<ContactPersonData>(mOriginalItems);
				}

				for (ContactPersonData item: source) {
					final String last = item.getLastName().toLowerCase(Locale.getDefault());
					final String first = item.getFirstName().toLowerCase(Locale.getDefault());
					final String full = item.getFirstName().toLowerCase(Locale.getDefault()) + " " +
							item.getLastName().toLowerCase(Locale.getDefault());
					
					// Prefix matches on the first or last name count for any query length, while
					// substring matches in the last name, first name or "first last" need at least
					// two characters. Example: "a" matches "Anna" but not "Hanna", "an" matches
					// both, and "anna sch" matches only through the full name "anna schmidt".
					if (getFirstLetters(last, cLower.length()).equals(cLower) || 
							getFirstLetters(first, cLower.length()).equals(cLower)) {
						data.add(item);
					} else if (cLower.length() >= 2 && last.contains(cLower)) {
						data.add(item);
					} else if (cLower.length() >= 2 && first.contains(cLower)) {
							data.add(item);
					} else if (cLower.length() >= 2 && full.contains(cLower)) {
							data.add(item);
						} 
					
				}
				results.values = data;
				results.count = data.size();
			} else {
				results.values = mOriginalItems;
				results.count = mOriginalItems.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; from here on the matches are the list read by getCount,
			// getItem and getView.
			swapItems((List<ContactPersonData>) results.values);
			mItems = (ArrayList<ContactPersonData>) results.values;
			notifyDataSetChanged();
		}
	}
}
