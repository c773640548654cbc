/*
 * Backs a sectioned list of fairs to choose from, showing each fair's title, short date range,
 * logo, status icon, a disabled note and an offline mark. Offline availability is worked out once
 * in the constructor: it opens each fair's database, checks for a catalogue version and stores the
 * result by fair index. Section captions group fairs into this week, next week or their start
 * year. The nested Filter narrows the original fair list by title, and the adapter keeps the
 * selected index for callers.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.utils.DateTime;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FairAdapter extends SectionAdapter<FairConfiguration> {
    /**
     * Grouping type for date-based captions; getCaption ignores its groupBy argument and always
     * groups by date.
     */
    public static final int GROUP_BY_ACTUALITY = 3;

    private static final int VIEW_LAYOUT_ID = R.layout.select_current_fair_row;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final DateFormat mDateFormatter;
    private final List<FairConfiguration> mOriginalFairs;
    private Filter mFilter;
    private List<FairConfiguration> mFairs;
    private int mSelectedIndex = -1;
    /**
     * Keyed by FairConfiguration.getIndex(), not by list position, so it stays valid after
     * filtering drops rows.
     */
    private final SparseBooleanArray mAvailable;

    public FairAdapter(Context context, List<FairConfiguration> fairs) {
        super(context, fairs);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mDateFormatter = DateTime.getDateFormat(DateFormat.SHORT);
        mFairs = fairs;
        mOriginalFairs = mFairs;
        mAvailable = new SparseBooleanArray(fairs.size());
        for (FairConfiguration fair : fairs) {
            // Each fair's database is identified by its content id joined to the culture string
            // with an underscore.
            final String messeId = String.format(fair.getContentId() + "_" + getContext().getString(R.string.culture));
            DatabaseManager dbManager = new DatabaseManager(getContext(), messeId);

            long version = dbManager.getCatalogueVersion();
            // A catalogue version of 0 counts as no catalogue; only fairs with a non-zero version
            // are marked available.
            if (version != 0L) {
                mAvailable.put(fair.getIndex(), true);
            }
            // Each manager is closed right after the version read, so no database stays open past
            // construction.
            dbManager.close();
        }
    }

    private class ViewHolder {
        ImageView image;
        ImageView availableOffline;
        TextView text1;
        TextView text2;
        public TextView textDisabled;
    }

    public int getCount() {
        return mFairs.size();
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FilterClass();
        }
        return mFilter;
    }

    public FairConfiguration getItem(int position) {
        return mFairs.get(position);
    }

    /**
     * Example with today in week 10: a fair starting in week 10 of this year gets the same-week
     * caption, week 11 the next-week caption, and week 12 or any week in another year its year
     * number.
     */
    protected String getCaption(FairConfiguration item, int groupBy) {
        Date startDate = item.getStartDate();
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        Date currentDate = new Date();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);

        if (currentCal.get(Calendar.WEEK_OF_YEAR) == c.get(Calendar.WEEK_OF_YEAR) && currentCal.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
            return mContext.getString(R.string.Header_Same_Week);
        } else if (c.get(Calendar.WEEK_OF_YEAR) > currentCal.get(Calendar.WEEK_OF_YEAR) && currentCal.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
            // Adding one week to today's copy and comparing again detects a start exactly one week
            // ahead.
            currentCal.add(Calendar.WEEK_OF_YEAR, 1);
            if (currentCal.get(Calendar.WEEK_OF_YEAR) == c.get(Calendar.WEEK_OF_YEAR) && currentCal.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
                return mContext.getString(R.string.Header_Next_Week);
            }
        }

        return Integer.toString(c.get(Calendar.YEAR));
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * mSelectedIndex starts at -1, so setSelectedIndex must have been given a valid position
     * before this is called.
     */
    public FairConfiguration getSelectedItem() {
        return getItem(mSelectedIndex);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(android.support.design.R.id.image);
            holder.availableOffline = (ImageView) convertView.findViewById(R.id.availableOffline);
            holder.text1 = (TextView) convertView.findViewById(com.google.android.gms.R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(android.support.v4.R.id.text2);
            holder.textDisabled = (TextView) convertView.findViewById(R.id.textDisabled);
            holder.image.setId(-1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FairConfiguration fairData = getItem(position);
        holder.text1.setText(fairData.getTitle());
        // Both dates use the short DateFormat from DateTime, giving "start - end".
        String sText = String.format("%s - %s", mDateFormatter.format(fairData.getStartDate()),
                mDateFormatter.format(fairData.getEndDate()));
        holder.text2.setText(sText);

        setFairStatusIcon(holder, fairData);

        // The logo load only starts when a different fair is bound to this recycled view.
        if (holder.image.getTag() != fairData) {
            holder.image.setTag(fairData);
            final String url = fairData.getMenuLogoUrl();
            ImageLoader.getInstance().displayImage(url, holder.image);
        }

        if (holder.textDisabled != null) {
            // Disabled fairs show the note; the view is checked for null, so layouts without it
            // still bind.
            holder.textDisabled.setVisibility(fairData.isFairEnabled() ? View.GONE : View.VISIBLE);
        }
        holder.availableOffline.setVisibility(isAvailableOffline(fairData) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * True when at least one fair had a catalogue at construction time.
     */
    public boolean hasOfflineAvailable() {
        return (mAvailable.size() != 0);
    }

    /**
     * Redraws only on an actual change.
     */
    public void setSelectedIndex(int index) {
        if (index != mSelectedIndex) {
            mSelectedIndex = index;
            notifyDataSetChanged();
        }
    }

    protected void setViewTag(View row, Object holder) {
        row.setTag(VIEW_LAYOUT_ID, holder);
    }

    private boolean isAvailableOffline(FairConfiguration fairData) {
        return mAvailable.get(fairData.getIndex());
    }

    /**
     * A fair that ended before now gets the passed icon, one that has not started the coming icon,
     * and anything else, including a fair running today, the current icon; the icon sits left of
     * the date text.
     */
    private void setFairStatusIcon(ViewHolder holder, FairConfiguration fairData) {
        Date currentDate = new Date();
        int id;
        if (fairData.getEndDate().compareTo(currentDate) < 0) {
            id = R.drawable.icon_fair_passed;
        } else if (fairData.getStartDate().compareTo(currentDate) > 0) {
            id = R.drawable.icon_fair_coming;
        } else {
            id = R.drawable.icon_fair_current;
        }
        holder.text2.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    public class FilterClass extends Filter {

        private String getFirstLetters(String stringToEvaluate, int count) {
            String firstLetters = stringToEvaluate;
            try {
                firstLetters = stringToEvaluate.substring(0, count);
            }catch (IndexOutOfBoundsException ioob) {
                //ignore
            }
            return firstLetters;
        }

        /**
         * Same matching as the exhibitor category filter, applied to titles: a prefix match, or a
         * substring match from two characters on.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                results.values = mOriginalFairs;
                results.count = mOriginalFairs.size();
            } else {
                ArrayList<FairConfiguration> newItems = new ArrayList<>();
                String constraintstr = constraint.toString().toLowerCase(Locale.getDefault());

                for (FairConfiguration item : mOriginalFairs) {
                    final String lowerCaseItemName = item.getTitle().toLowerCase(Locale.getDefault());
                    if (getFirstLetters(lowerCaseItemName, constraintstr.length()).equals(constraintstr)) {
                        newItems.add(item);
                    } else if (constraintstr.length() >= 2
                            && lowerCaseItemName.contains(constraintstr)) {
                        newItems.add(item);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            swapItems((List<FairConfiguration>) results.values);
            // mFairs becomes the result list, so positions in getItem and the selected index now
            // refer to the filtered list.
            mFairs = (List<FairConfiguration>) results.values;
            notifyDataSetChanged();
        }
    }
}
