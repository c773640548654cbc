/*
 * Lists fair configurations in a sectioned adapter, and getCaption labels each section by date, by
 * closeness to the current week or by first title letter. Construction opens each fair's local
 * database and notes those with a nonzero catalogue version, which drives the offline marker per
 * row and hasOfflineAvailable. FilterClass matches titles from the construction list by prefix or
 * substring, and publishResults passes the matches to the base adapter and to mFairs for getCount,
 * getItem and getView. Rows keep a ViewHolder under the layout id, and each view is rewritten only
 * when its tag references a different fair object.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.util.Log;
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
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SplashTabletFairAdapter extends SectionTabletAdapter<FairConfiguration>
{
    /**
     * Values for getCaption's groupType; GROUP_BY_NAME reaches the default branch, which builds a
     * caption from the title.
     */
    public static final int GROUP_BY_DATE = 1;
    public static final int GROUP_BY_NAME = 2;
    public static final int GROUP_BY_ACTUALITY = 3;

    /**
     * Used both as the row layout and as the tag key for the ViewHolder.
     */
    private static final int VIEW_LAYOUT_ID = R.layout.select_fair_row;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final DateFormat mDateFormatter;
    /**
     * Holds true for each fair index whose local catalogue version is nonzero; a missing index
     * reads as false.
     */
    private final SparseBooleanArray mAvailable;
    /**
     * This field will save the list which was obtained from creation of adapter
     */
    private final ArrayList<FairConfiguration> mOriginalFairs;
    /**
     * Rows are read from this list; it begins as the same object as mOriginalFairs and is swapped
     * for each filter result.
     */
    private ArrayList<FairConfiguration> mFairs;

    private Filter mFilter;

    /**
     * One database is opened, read and closed per fair, synchronously, before the adapter is
     * ready.
     */
    public SplashTabletFairAdapter(final Context context, final List<FairConfiguration> fairs)
    {
        super(context, fairs);

        this.mContext         = context;
        this.mLayoutInflater  = LayoutInflater.from(context);
        this.mDateFormatter   = DateTime.getDateFormat(DateFormat.SHORT);
        // The cast requires the caller's list to be an ArrayList, otherwise construction throws
        // ClassCastException.
        this.mFairs           = (ArrayList<FairConfiguration>) fairs;
        this.mOriginalFairs   = this.mFairs;
        this.mAvailable     = new SparseBooleanArray(fairs.size());

        for(final FairConfiguration fairConfiguration : fairs)
        {
            // Builds the folder from the content id, an underscore and the culture resource
            // string, so content id 7 with culture "en" gives "7_en".
            final String folder = String.format(fairConfiguration.getContentId() + "_" + getContext().getString(R.string.culture));
            final DatabaseManager db = new DatabaseManager(getContext(), folder);
            final long version = db.getCatalogueVersion();

            // Only a nonzero catalogue version marks the fair available offline.
            if(version != 0)
                this.mAvailable.put(fairConfiguration.getIndex(), true);

            // Closed at once, so no database handle outlives construction.
            db.close();
        }
    }

    @Override
    public int getCount()
    {
        // mFairs is set in the constructor, and publishResults always supplies a list, so no null
        // check is made.
        return this.mFairs.size();
    }

    @Override
    public Filter getFilter()
    {
        // Built on first use, then the same instance serves every later query.
        if (this.mFilter == null)
            this.mFilter = new FilterClass();

        return this.mFilter;
    }

    /**
     * Filtering methods
     */
    public class FilterClass extends Filter
    {
        /**
         * Gives the first length characters, or the whole word if it is shorter, because the
         * out-of-range exception is swallowed. Word "fair" with length 5 gives "fair", which
         * cannot equal a five-character pattern.
         */
        private String getFirstLetters(final String word, final int length)
        {
            String sub = word;
            try {
                sub = word.substring(0, length);
            } catch (IndexOutOfBoundsException e) { }
            return sub;
        }

        /**
         * Keeps the fairs whose title starts with the pattern, or contains it
         * when the pattern has at least two characters.
         * @return filtered fairs
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();

            // Null or empty input falls to the else branch and publishes the complete original
            // list.
            if(constraint != null && constraint.length() != 0)
            {
                final ArrayList<FairConfiguration> cacheFairs = new ArrayList<FairConfiguration>();
                // Lower-casing pattern and titles in the default locale makes the match ignore
                // case.
                final String filterPattern = constraint.toString().toLowerCase(Locale.getDefault());
                String fair;

                for(final FairConfiguration fairConfiguration : SplashTabletFairAdapter.this.mOriginalFairs)
                {
                    fair = fairConfiguration.getTitle().toLowerCase(Locale.getDefault());

                    // A prefix match is tried for any pattern length, and the else-if stops double
                    // adding. Pattern "ie" misses "therapie" as a prefix but matches it as a
                    // substring, because the pattern has two characters.
                    if(getFirstLetters(fair, filterPattern.length()).equals(filterPattern))
                    {
                        cacheFairs.add(fairConfiguration);
                    }
                    else if(filterPattern.length() >= 2)
                    {
                        if(fair.contains(filterPattern))
                            cacheFairs.add(fairConfiguration);
                    }
                }

                filterResults.values = cacheFairs;
                filterResults.count = cacheFairs.size();
            }
            else
            {
                // The construction list itself is published, not a copy.
                filterResults.values = SplashTabletFairAdapter.this.mOriginalFairs;
                filterResults.count = SplashTabletFairAdapter.this.mOriginalFairs.size();
            }
            return filterResults;
        }

        /**
         * This method will be called when the searching has been completed.
         * This method will show the adapter's content when this is completed.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The same list goes to the base adapter and to mFairs, so both index identical items.
            swapItems((List<FairConfiguration>)results.values);
            SplashTabletFairAdapter.this.mFairs = (ArrayList<FairConfiguration>) results.values;
            // Makes the list redraw with the filtered items.
            notifyDataSetChanged();
        }
    }

    @Override
    public FairConfiguration getItem(int position)
    {
        // Indexes the current, possibly filtered, list.
        return mFairs.get(position);
    }

    @Override
    public View getView(final int itemPosition, View convertView, final ViewGroup parent)
    {
        final ViewHolder holder;
        // A fresh row is inflated when no view is offered or the offered one carries no holder
        // under VIEW_LAYOUT_ID.
        if (convertView == null || convertView.getTag(VIEW_LAYOUT_ID) == null)
        {
            convertView = this.mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(android.support.design.R.id.image);
            holder.availableOffline = (ImageView) convertView.findViewById(R.id.availableOffline);

            holder.text1 = (TextView) convertView.findViewById(com.google.android.gms.R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(android.support.v4.R.id.text2);

            // Only newly inflated rows store a holder and get a null head tag.
            setViewTag(convertView, holder);
            setHeadTag(convertView, null);
        }
        else holder = (ViewHolder) convertView.getTag(VIEW_LAYOUT_ID);

        // Set the data //
        final FairConfiguration fairConfiguration = getItem(itemPosition);

        // Text 1
        if(holder.text1.getTag() != fairConfiguration)
        {
            // Tags are compared by reference, so an equal but different fair object still rewrites
            // the title.
            holder.text1.setTag(fairConfiguration);
            holder.text1.setText(fairConfiguration.getTitle());
        }

        // Text 2
        if(holder.text2.getTag() != fairConfiguration)
        {
            holder.text2.setTag(fairConfiguration);
            // The date line is the short-formatted start and end joined by " - ".
            holder.text2.setText(String.format("%s - %s", this.mDateFormatter.format(fairConfiguration.getStartDate()), this.mDateFormatter.format(fairConfiguration.getEndDate())));
        }

        // Icon
        setFairStatusIcon(holder, fairConfiguration);

        // Image
        final int imageHash = fairConfiguration.getIdentifier().hashCode();
        // The identifier hash doubles as the image view's id, marking which fair's logo the view
        // holds.
        Log.d("Splash", "Fair: " + fairConfiguration.getIdentifier() + " ID: " + imageHash);

        if(holder.image.getTag() != fairConfiguration)
        {
            holder.image.setTag(fairConfiguration);

            // The start logo reloads only when both the tag object and the view id differ, so a
            // different object with the same identifier keeps the current image.
            if(holder.image.getId() != imageHash)
            {
                // Replacing the image view's id means it is reached through the holder afterwards.
                holder.image.setId(imageHash);
                final String url = fairConfiguration.getStartLogoUrl();
                if(!Utils.isNullOrEmpty(url))
                {
                    Log.d("Splash", "Load: " + imageHash + " Url: " + url);
                    // The start logo URL is loaded asynchronously into the view by Universal Image
                    // Loader.
                    ImageLoader.getInstance().displayImage(url, holder.image);
                }
                else
                {
                    // A pending load is cancelled before clearing, so a previous fair's logo
                    // cannot arrive in this row later.
                    ImageLoader.getInstance().cancelDisplayTask(holder.image);
                    holder.image.setImageDrawable(null);
                }
            }
        }

        if(holder.availableOffline.getTag() != fairConfiguration)
        {
            holder.availableOffline.setTag(fairConfiguration);
            // Visible only for fairs marked in mAvailable during construction.
            holder.availableOffline.setVisibility(isAvailableOffline(fairConfiguration) ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    public boolean hasOfflineAvailable()
    {
        // True when at least one fair had a nonzero catalogue version at construction.
        return this.mAvailable.size() != 0;
    }

    private boolean isAvailableOffline(final FairConfiguration fairConfiguration)
    {
        // A fair index never put in the array gives false.
        return this.mAvailable.get(fairConfiguration.getIndex());
    }

    /**
     * Because the result depends on the clock, getView calls this on every bind.
     */
    private void setFairStatusIcon(final ViewHolder holder, final FairConfiguration fairConfiguration)
    {
        final Date now = new Date();
        int id;

        // An end before now means passed and a start after now means coming; everything else,
        // including boundaries equal to now, is current.
        if(fairConfiguration.getEndDate().compareTo(now) < 0)
            id = R.drawable.icon_fair_passed;
        else if(fairConfiguration.getStartDate().compareTo(now) > 0)
            id = R.drawable.icon_fair_coming;
        else
            id = R.drawable.icon_fair_current;

        // The chosen icon is placed left of the date text.
        holder.text2.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    /**
     * Set the caption with all capital letters
     * @return The header string
     */
    @Override
    protected String getCaption(FairConfiguration fairConfiguration, int groupType)
    {
        switch(groupType)
        {
            case GROUP_BY_DATE:

                // The caption is the start date in a newly created short format.
                return DateTime.getDateFormat(DateFormat.SHORT).format(fairConfiguration.getStartDate());

            case GROUP_BY_ACTUALITY:
                // The branches below work like this. The current week in the current year gives
                // same week. An earlier year gives old. An earlier week in this year gives old.
                // The week right after now gives next week. All remaining cases fall through to
                // the fair's year as text, so with now in week 20, a fair in week 21 gets next
                // week and one in week 30 gets the year.
                final Date dateFair = fairConfiguration.getStartDate();
                final Calendar calendarFair = Calendar.getInstance();
                calendarFair.setTime(dateFair);

                final Date dateNow = new Date(); // initialize date
                final Calendar calendarNow = Calendar.getInstance();
                calendarNow.setTime(dateNow);

                // Current week
                if(calendarNow.get(Calendar.WEEK_OF_YEAR) == calendarFair.get(Calendar.WEEK_OF_YEAR) &&
                        calendarNow.get(Calendar.YEAR) == calendarFair.get(Calendar.YEAR))
                    return mContext.getString(R.string.Header_Same_Week); // Ongoing this week

                // Past
                else if(calendarFair.get(Calendar.YEAR) < calendarNow.get(Calendar.YEAR))
                    return mContext.getString(R.string.Header_Old_Fairs); // Previous fairs

                else if(calendarFair.get(Calendar.YEAR) <= calendarNow.get(Calendar.YEAR))
                {
                    // Past this year
                    if(calendarFair.get(Calendar.WEEK_OF_YEAR) < calendarNow.get(Calendar.WEEK_OF_YEAR))
                        return mContext.getString(R.string.Header_Old_Fairs); // Previous fairs

                    // Next week
                    else if(calendarFair.get(Calendar.WEEK_OF_YEAR) > calendarNow.get(Calendar.WEEK_OF_YEAR) &&
                            calendarNow.get(Calendar.YEAR) == calendarFair.get(Calendar.YEAR))
                    {
                        // Steps now forward one week before comparing week and year once more.
                        calendarNow.add(Calendar.WEEK_OF_YEAR,1);
                        if(calendarNow.get(Calendar.WEEK_OF_YEAR) == calendarFair.get(Calendar.WEEK_OF_YEAR) &&
                                calendarNow.get(Calendar.YEAR) == calendarFair.get(Calendar.YEAR))
                            return mContext.getString(R.string.Header_Next_Week);

                    }
                }
                // Post this week
                return Integer.toString(calendarFair.get(Calendar.YEAR));
            // Handles GROUP_BY_NAME and unknown values: Utils.getFirstAlphanumeric of the title,
            // upper-cased in the default locale.
            default:
                return Utils.getFirstAlphanumeric(fairConfiguration.getTitle()).toUpperCase(Locale.getDefault());
        }
    }

    @Override
    protected void setViewTag(final View convertView, final Object data)
    {
        // Writes under the key getView reads back from, which is how recycled rows are recognised.
        convertView.setTag(VIEW_LAYOUT_ID, data);
    }

    // CLASSES //

    private static class ViewHolder
    {
        ImageView image;
        ImageView availableOffline;
        TextView text1;
        TextView text2;
    }
}
