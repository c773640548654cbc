/*
 * Binds event records into a sectioned list where each row shows the title, a date and location
 * line, status icons tinted in the fair's highlight color, and a favorite toggle. The date shown
 * is chosen by getCurrentDate from the event's date list, using the search window taken from the
 * SearchCriteria passed to the constructor or set later through the setters. getCaption supplies
 * section header text for the three grouping modes. Tapping the favorite icon flips the event's
 * membership in FavoriteManager and redraws the list, and setSelection gives one row the pressed
 * background.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventLocation;
import com.misalia.messe.model.EventStartEnd;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.utils.ColorUtils;
import com.misalia.utils.DateTime;
import com.misalia.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventInfoAdapter extends SectionAdapter<EventData>
        implements View.OnClickListener {

    /**
     * Grouping modes passed to getCaption; GROUP_BY_NAME has no case of its own and is handled by
     * the default branch, as is any unknown value.
     */
    public static final int GROUP_BY_NAME = 1;
    public static final int GROUP_BY_LOCATION = 2;
    public static final int GROUP_BY_TIME = 3;

    /**
     * True only when the search date text is non-empty and differs from the "All" string; it makes
     * time captions show a start time instead of a full date.
     */
    private boolean mSortByTime;

    private boolean mShowFavorites;
    /**
     * Fixed at construction: the fair configuration's color when the app and its configuration
     * exist, otherwise the main_color resource.
     */
    private final int mHighlightColor;

    /**
     * Position of the row drawn with the pressed background; -1 highlights no row.
     */
    private int selectedPos = NOT_SELECTED;
    private static final int NOT_SELECTED = -1;
    private static final int VIEW_LAYOUT_ID = R.layout.row_search_result_event;
    private final Context mContext;
    /**
     * Start of the search window; when mSearchDate2 is null the window ends 24 hours after this.
     */
    private Date mSearchDate;
    private Date mSearchDate2;

    public EventInfoAdapter(Context context) {
        // With no criteria both search dates stay null and mSortByTime stays false, so each row
        // shows its event's first date.
        this(context, new ArrayList<EventData>(), null);
    }

    public EventInfoAdapter(Context context, List<EventData> data, SearchCriteria searchCriteria) {
        super(context, data);
        mContext = context;
        if (searchCriteria != null) {
            mSearchDate = searchCriteria.getSearchDate();
            mSearchDate2 = searchCriteria.getSearchDate2();
            String searchDateTxt = searchCriteria.getSearchDateString();
            mSortByTime = !TextUtils.isEmpty(searchDateTxt) && !mContext.getString(R.string.Search_Criteria_All).equals(searchDateTxt);
        }

        if (MesseLeipzigApp.getInstance() != null && MesseLeipzigApp.getInstance().getFairConfiguration() != null) {
            mHighlightColor =  MesseLeipzigApp.getInstance().getFairConfiguration().getHighlightColor();
        } else {
            mHighlightColor = ContextCompat.getColor(context, R.color.main_color);
        }
    }

    /**
     * Neither setter refreshes the list; rows keep their old date text until the next
     * notifyDataSetChanged.
     */
    public void setSearchDate(Date mSearchDate) {
        this.mSearchDate = mSearchDate;
    }

    public void setSearchDate2(Date mSearchDate2) {
        this.mSearchDate2 = mSearchDate2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A view without a holder stored under VIEW_LAYOUT_ID is not reused, so a fresh row is
        // inflated.
        if (convertView == null || convertView.getTag(VIEW_LAYOUT_ID) == null) {
            convertView = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);

            holder = new ViewHolder();
            holder.row = (LinearLayout) convertView.findViewById(R.id.exhibitor_slider);
            holder.fav = (ImageView) convertView.findViewById(R.id.favourite_image_view);
            // The adapter itself handles favorite clicks and finds the event through the icon's
            // tag, which is set on each bind below.
            holder.fav.setOnClickListener(this);
            // The tint list maps the selected state to the highlight color, so setSelected on the
            // icon switches its color; it is applied only on Lollipop and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // highlight color when selected, light grey otherwise
                ColorStateList csl = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}},
                        new int[]{mHighlightColor, Color.parseColor("#efefef")});
                holder.fav.setImageTintList(csl);
            }
            ColorUtils.setFavoriteIconStateList(holder.fav);

            holder.del = (ImageView) convertView.findViewById(R.id.icon_event_deleted);
            holder.chg = (ImageView) convertView.findViewById(R.id.icon_event_changed);
            holder.res = (ImageView) convertView.findViewById(R.id.icon_event_restricted);

            holder.text1 = (TextView) convertView.findViewById(com.google.android.gms.R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(android.support.v4.R.id.text2);
            // The holder is stored under the layout id key, which is what the reuse check above
            // reads back.
            setViewTag(convertView, holder);
            setHeadTag(convertView, null);
        } else {
            holder = (ViewHolder) convertView.getTag(VIEW_LAYOUT_ID);
        }

        EventData eventData = getItem(position);
        holder.text1.setText(eventData.getTitle());
        holder.text2.setText(getDateAndLocation(eventData));
        // onClick reads this tag to know which event the tapped icon belongs to.
        holder.fav.setTag(eventData);
        holder.row.setTag(eventData);

        //set flags
        holder.del.setVisibility(eventData.hasFlag(EventData.Flag.CANCELLED) ? View.VISIBLE : View.GONE);
        holder.del.setColorFilter(mHighlightColor, PorterDuff.Mode.SRC_ATOP);
        holder.chg.setVisibility(eventData.hasFlag(EventData.Flag.CHANGED) ? View.VISIBLE : View.GONE);
        holder.chg.setColorFilter(mHighlightColor, PorterDuff.Mode.SRC_ATOP);
        // The restricted icon appears whenever the event has a minimum suitable age above zero.
        holder.res.setVisibility(eventData.getSuitableFromAge() > 0 ? View.VISIBLE : View.GONE);
        holder.res.setColorFilter(mHighlightColor, PorterDuff.Mode.SRC_ATOP);

        // manage favorite state
        boolean favorite = FavoriteManager.getInstance().isFavorite(eventData);
        // Selected state mirrors FavoriteManager on every bind, so recycled rows never keep a
        // stale star.
        holder.fav.setSelected(favorite);

        //set background
        if (position == selectedPos) {
            holder.row.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
        } else {
            holder.row.setBackgroundResource(R.drawable.list_item_bg_normal);
        }
        return convertView;
    }

    public boolean getShowFavorites() {
        return mShowFavorites;
    }

    @Override
    public void onClick(View v) {
        // checkStates toggles the favorite; the refresh then rebinds every visible row so other
        // rows showing the same event match.
        checkStates((EventData) v.getTag(), v);
        notifyDataSetChanged();
    }

    public void setSelection(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    public void setShowFavorites(boolean showFavorites) {
        mShowFavorites = showFavorites;
    }

    /**
     * Only the favorite icon's id is handled; clicks from any other view change nothing.
     */
    private void checkStates(final EventData tag, View v) {
        switch (v.getId()) {
            case R.id.favourite_image_view:

                boolean isFavorite = false;
                if (FavoriteManager.getInstance().isFavorite(tag)) {
                    FavoriteManager.getInstance().removeFavorite(tag);
                } else {
                    FavoriteManager.getInstance().addFavorite(tag);
                    isFavorite = true;
                }
                v.setSelected(isFavorite);
                break;
        }

    }

    /**
     * Returns null when the date list is null or empty; otherwise the first entry, unless a search
     * date is set and some entry lies strictly inside the window, in which case the first such
     * entry wins. Example: search date at midnight with no second date gives a window of that day;
     * an entry from 10:00 to 12:00 qualifies, while one starting exactly at midnight does not.
     */
    private EventStartEnd getCurrentDate(EventData event) {
        EventStartEnd currentDate = null;

        List<EventStartEnd> eventList = event.getDateList();
        if (!Utils.isNullOrEmpty(event.getDateList())) {
            currentDate = eventList.get(0);
            if (mSearchDate != null) {
                long searchTime = mSearchDate.getTime();
                // 24 * 3600 * 1000 is 86,400,000 ms, one day, and fits in an int.
                Date searchDate2 = mSearchDate2 != null ? mSearchDate2 : new Date(searchTime + 24 * 3600 * 1000);
                long searchTime2 = searchDate2.getTime();

                for (EventStartEnd dates : eventList) {
                    long startTime = dates.getStartTime();
                    long endTime = dates.getEndTime();
                    if (startTime > searchTime && endTime < searchTime2) {
                        currentDate = dates;
                        break;
                    }
                }
            }
        }
        return currentDate;
    }

    /**
     * Builds "date | start - end suffix | venue (street zip location)". Example: venue "Hall 2",
     * street "Main St 1", zip "12345", location "City" gives "Hall 2 (Main St 1 12345 City)" after
     * any date part.
     */
    private String getDateAndLocation(EventData event) {
        String loc = "";
        String streetName = null;
        String zipCode = null;
        String venueName = null;
        String locationName = null;
        EventStartEnd currentDate = getCurrentDate(event);

        EventLocation location = event.getEventLocation();
        if (location != null) {
            venueName = location.getName();
            streetName = location.getStreet();
            zipCode = location.getZipcode();
            locationName = location.getLocation();
        }

        if (venueName != null) {
            loc = venueName;
        }

        // The parenthesised address is added only if at least one of street, zip or location is
        // non-empty.
        if ((streetName != null && !streetName.isEmpty())
                || (zipCode != null && !zipCode.isEmpty())
                || (locationName != null && !locationName.isEmpty())) {
            loc += " (";
            if (streetName != null) {
                loc += streetName + " ";
            }
            if (zipCode != null) {
                loc += zipCode + " ";
            }
            if (locationName != null) {
                loc += locationName;
            }
            loc += ")";
        }

        if (currentDate != null) {
            String start = DateTime.formatTime(currentDate.getStartTime());
            String end = DateTime.formatTime(currentDate.getEndTime());
            String startDate = DateTime.toString(currentDate.getStartTime(), DateTime.DATE_STYLE_DATE_ONLY_NO_YEAR);
            String dateText = String.format("%s | %s - %s", startDate, start, end + " " + mContext.getString(R.string.Time_Events_Header_Display));
            // The date part always comes first; the " | " separator is added only when there is
            // location text to follow it.
            if (TextUtils.isEmpty(loc)) {
                loc = dateText;
            } else {
                loc = dateText + " | " + loc;
            }
        }

        return loc;
    }

    @Override
    protected String getCaption(EventData eventData, int groupBy) {
        String tag = null;
        switch (groupBy) {
            default:
                // Caption is the title's first alphanumeric character, upper-cased in the default
                // locale.
                tag = Utils.getFirstAlphanumeric(eventData.getTitle()).toUpperCase(Locale.getDefault());
                break;
            case GROUP_BY_LOCATION:
                String locationName = null;
                if (eventData != null) {
                    EventLocation location = eventData.getEventLocation();
                    // The structured location's name is preferred; the event's plain location
                    // string is the fallback.
                    if (eventData.getEventLocation() != null) {
                        locationName = location.getName();
                    } else if (eventData.getLocation() != null) {
                        locationName = eventData.getLocation();
                    }
                }
                tag = Utils.getEventCaption(locationName);
                break;
            case GROUP_BY_TIME:
                EventStartEnd currentDate = getCurrentDate(eventData);
                if (currentDate != null) {
                    // A full date is shown only when there is no search date and no time sort;
                    // otherwise the start time plus the header suffix, since all rows then fall in
                    // the searched period.
                    boolean showFullDate = mSearchDate == null && !mSortByTime;
                    tag = showFullDate ? DateTime.formatDate(currentDate.getStartTime()) : DateTime.formatTime(currentDate.getStartTime()) + " " + mContext.getString(R.string.Time_Events_Header_Display);
                } else {
                    // Events without any date are grouped under their plain location string.
                    tag = eventData.getLocation();
                }
                break;
        }
        return tag;
    }

    @Override
    protected void setViewTag(View view, Object item) {
        view.setTag(VIEW_LAYOUT_ID, item);
    }

    /**
     * Caches the row's subviews so a reused row needs no further findViewById calls.
     */
    private static class ViewHolder {

        public TextView text1;
        public TextView text2;
        public LinearLayout row;
        public ImageView fav;
        public ImageView del;
        public ImageView chg;
        public ImageView res;
    }
}
