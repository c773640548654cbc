/*
 * Backs a sectioned exhibitor list in which each row shows an exhibitor's logo, name, location,
 * halls, tag icons and a favourite toggle. Rows are grouped under captions taken from the name,
 * the first hall or a hall-header flag. The displayed list mItems starts as the same list as
 * mOriginalItems, and the nested Filter replaces it in one of two ways. In category mode it
 * matches names locally against the original items. Otherwise it runs a database query built from
 * a shared SearchCriteria and sorts the result by the chosen sort id and direction. The sort and
 * criteria setters only store values that the next filter run reads, and tapping a favourite icon
 * toggles it in FavoriteManager and redraws the list.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.Hall;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.model.TagData;
import com.misalia.utils.ColorUtils;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnClickListener so one instance handles taps on every row's favourite icon; each icon
 * carries its exhibitor in its tag.
 */
public class ExhibitorInfoAdapter extends SectionAdapter<ExhibitorMainData> implements View.OnClickListener {
    /**
     * Grouping types read by getCaption; any type other than location or hall header falls through
     * to the name-initial caption.
     */
    public static final int GROUP_BY_NONE = 0;
    public static final int GROUP_BY_NAME = 1;
    public static final int GROUP_BY_LOCATION = 2;
    public static final int GROUP_FOR_HALL = 4;

    private static final int VIEW_LAYOUT_ID = R.layout.row_search_result_exhibitor;
    /**
     * Sentinel for selectedPos; no list position is negative, so with this value no row gets the
     * pressed background.
     */
    private static final int NOT_SELECTED = -1;

    private final int mHighlightColor;

    private boolean mCategory = false;
    private boolean mShowFavorites;
    private SearchCriteria mSearchCriteria;

    /**
     * Unfiltered items; an empty filter constraint points mItems back at this list.
     */
    private final List<ExhibitorMainData> mOriginalItems;
    /**
     * Guards appends in add() against the snapshot copy the filter takes, since filtering runs off
     * the UI thread.
     */
    private final Object mItemsLock = new Object();
    private List<ExhibitorMainData> mItems;
    private Filter mFilter;

    private int selectedPos = NOT_SELECTED;

    // Sorting variables
    private int sortId = 0;
    /**
     * Read by getSortType: sortId 1 sorts by name and 2 by location; direction 1 picks the inverse
     * order, any other value the default order.
     */
    private int sortDirection = 0;

    public ExhibitorInfoAdapter(Context context) {
        this(context, new ArrayList<ExhibitorMainData>());
    }

    /**
     * mItems and mOriginalItems start as the same list object, so items added before any filtering
     * show up in both.
     */
    public ExhibitorInfoAdapter(Context context, List<ExhibitorMainData> items) {
        super(context, items);
        mItems = items;
        mOriginalItems = mItems;
        // The fair configuration's highlight colour is used when the app instance and its
        // configuration exist; otherwise the main_color resource is used.
        if ((MesseLeipzigApp.getInstance() != null) && (MesseLeipzigApp.getInstance().getFairConfiguration() != null)) {
            mHighlightColor = MesseLeipzigApp.getInstance().getFairConfiguration().getHighlightColor();
        } else {
            mHighlightColor = ContextCompat.getColor(context, R.color.main_color);
        }
    }

    private static class ViewHolder {
        LinearLayout  row;
        ImageView fav;
        TextView nameText;
        TextView locationText;
        TextView hallText;
        ImageView badge;
        ImageView image;
        ViewGroup tagContainer;
    }

    /**
     * Appends to the displayed list, which is still the original list until a filter result has
     * replaced it; nothing is added while mItems is null.
     */
    public void add(Collection<ExhibitorMainData> collection) {
        if (mItems != null) {
            synchronized (mItemsLock) {
                mItems.addAll(collection);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (mItems != null) ? mItems.size() : 0;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FilterClass();
        }
        return mFilter;
    }

    /**
     * Returns null for a position past the end instead of throwing, and getView then leaves that
     * row unbound.
     */
    public ExhibitorMainData getItem(int position) {
        if (mItems != null && mItems.size() > position) {
            return mItems.get(position);
        } else {
            return null;
        }
    }

    public boolean getShowFavorites() {
        return mShowFavorites;
    }

    @Override
    public void onClick(View view) {
        // The tag is the exhibitor bound to this icon in getView.
        ExhibitorMainData exhibitorMainData = (ExhibitorMainData) view.getTag();
        //Main Data: favorite
        checkStates(exhibitorMainData, view);

        // Rebinds all rows so every favourite icon reflects the new state.
        notifyDataSetChanged();
    }

    /**
     * Stores the sorting and, when b is true, switches the filter to local name matching; the list
     * is only refiltered on the next filter call.
     */
    public void setCategory(int sortId, int sortDir, boolean b) {
        this.sortId = sortId;
        this.sortDirection = sortDir;
        this.mCategory = b;
    }

    /**
     * Replaces the displayed list without touching mOriginalItems and without notifying observers.
     */
    public void setItems(ArrayList<ExhibitorMainData> mItems) {
        this.mItems = mItems;
    }

    /**
     * The criteria object is shared: the filter writes the search text into it before each
     * database query and clears that text on an empty constraint.
     */
    public void setSearchCriterias(int sortId, int sortDir, SearchCriteria criteria) {
        this.sortId = sortId;
        this.sortDirection = sortDir;
        this.mSearchCriteria = criteria;

    }

    /**
     * Only one row can show the pressed background; passing NOT_SELECTED clears it.
     */
    public void setSelection(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    public void setShowFavorites(boolean showFavorites) {
        mShowFavorites = showFavorites;
    }

    public void setSortId(int sortId, int sortDir) {
        this.sortId = sortId;
        this.sortDirection = sortDir;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExhibitorInfoAdapter.ViewHolder holder;

        // setViewTag stores holders under the layout id key, so a recycled view without that keyed
        // tag is treated as new and inflated again.
        if (convertView != null && convertView.getTag(R.layout.row_search_result_exhibitor) != null) {
            holder = (ViewHolder) convertView.getTag(R.layout.row_search_result_exhibitor);
        } else {
            convertView = mLayoutInflater.inflate(R.layout.row_search_result_exhibitor, null);

            holder = new ViewHolder();
            holder.row = (LinearLayout) convertView.findViewById(R.id.exhibitor_slider);
            holder.fav = (ImageView) convertView.findViewById(R.id.favourite_image_view);
            holder.fav.setOnClickListener(this);

            // setImageTintList needs API 21; the state list gives the selected icon the highlight
            // colour and the unselected one a light grey.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // tint the favourite icon depending on its selection state
                int[][] stats = new int[][] {new int[] {android.R.attr.state_selected }, new int[] {-android.R.attr.state_selected }};
                int color1 = mHighlightColor;
                int color2 = Color.parseColor("#efefef");
                int[] colors = new int[]{color1, color2};
                ColorStateList csl = new ColorStateList(stats, colors);
                holder.fav.setImageTintList(csl);
            }

            ColorUtils.setFavoriteIconStateList(holder.fav);

            holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
            holder.locationText = (TextView) convertView.findViewById(R.id.locationText);
            holder.hallText = (TextView) convertView.findViewById(R.id.hallText);
            holder.badge = (ImageView) convertView.findViewById(R.id.fairBadgeIcon);
            holder.image = (ImageView) convertView.findViewById(android.support.design.R.id.image);
            holder.tagContainer = (ViewGroup) convertView.findViewById(R.id.tagContainer);

            setViewTag(convertView, holder);
            setHeadTag(convertView, null);
        }

        final ExhibitorMainData exhibitorMainData = getItem(position);
        if (exhibitorMainData != null) {
            //Main Data: favorite
            holder.fav.setTag(exhibitorMainData);

            // The identity check avoids restarting the logo load when the same exhibitor object is
            // rebound, for example after a favourite tap redraws the list.
            if (holder.image.getTag() != exhibitorMainData) {
                holder.image.setTag(exhibitorMainData);
                final String url = MesseLeipzigApp.getFairUrl(exhibitorMainData.getLogoUrl());
                // Without a logo URL, a grey placeholder for the exhibitor's fair is shown
                // instead.
                if (TextUtils.isEmpty(url)) {
                    MesseLeipzigApp.getInstance().displayListLogoGray(holder.image, exhibitorMainData.getFairId());
                } else {
                    ImageLoader.getInstance().displayImage(url, holder.image);
                }
            }

            if (holder.badge != null) {
                MesseLeipzigApp.getInstance().displayFairBadgeIcon(holder.badge, exhibitorMainData.getFairId());
            }

            holder.row.setTag(exhibitorMainData);

            holder.nameText.setText(exhibitorMainData.getName());

            final String location = exhibitorMainData.getLocation();
            holder.locationText.setText(location);
            // A null or empty location hides the line so it takes no space.
            holder.locationText.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);

            if (holder.hallText.getTag() != exhibitorMainData) {
                holder.hallText.setTag(exhibitorMainData);
                holder.hallText.setText(getHallText(exhibitorMainData));
            }

            // Tag icons are rebuilt only when a different exhibitor is bound; removing the old
            // views first keeps tags from piling up on recycled rows.
            if (holder.tagContainer.getTag() != exhibitorMainData) {
                holder.tagContainer.setTag(exhibitorMainData);
                holder.tagContainer.removeAllViews();
                addTags(holder.tagContainer, exhibitorMainData);
            }

            // Favourite state comes from FavoriteManager on every bind rather than from the row,
            // so a recycled view never keeps another exhibitor's state.
            boolean isFav = FavoriteManager.getInstance().isFavorite(exhibitorMainData);
            holder.fav.setSelected(isFav);

            if (position == selectedPos) {
                holder.row.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
            } else {
                holder.row.setBackgroundResource(R.drawable.list_item_bg_normal);
            }
        }
        return convertView;
    }

    /**
     * Acts only for the favourite icon: it flips the exhibitor's favourite in FavoriteManager and
     * marks the view selected at once, so the tint changes before the rebind.
     */
    private void checkStates(ExhibitorMainData object, View view) {
        if (view.getId() == R.id.favourite_image_view) {
            boolean isFav = FavoriteManager.getInstance().isFavorite(object);
        if (isFav) {
            FavoriteManager.getInstance().removeFavorite(object);
            isFav = false;
        } else {
            FavoriteManager.getInstance().addFavorite(object);
            isFav = true;
        }
            view.setSelected(isFav);
        }
    }

    private String getHallText(ExhibitorMainData data) {
        // Joins each hall's toString() with commas, so halls A and B give "A, B"; a null or empty
        // hall list gives an empty string.
        if (Utils.isNullOrEmpty(data.getHalls())) return "";
        StringBuilder builder = new StringBuilder();
        for (Hall hall : data.getHalls()) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append(hall.toString());
        }
        return builder.toString();
    }

    /**
     * Returns the section header text for an item under the given grouping type.
     */
    protected String getCaption(ExhibitorMainData item, int type) {
        switch (type) {
            case GROUP_BY_LOCATION:
                List<Hall> hallList = null;
                if (item != null) {
                    hallList = item.getHalls();
                }

                // Only the first hall names the section, so an exhibitor in halls 2 and 3 is
                // grouped under hall 2; a null item or no halls gives an empty caption.
                return (hallList != null && hallList.size() > 0) ? hallList.get(0).name : "";
            case GROUP_FOR_HALL:
                // Only items flagged as hall headers get the other-exhibitors caption; all others
                // get an empty caption.
                if (item.getHallHeader()) {
                    return getContext().getString(R.string.StandExhibitor_OtherExhibitor);
                } else {
                    return "";
                }
            default:
                // Any other type groups by Utils.getFirstAlphanumeric of the name, upper-cased in
                // the default locale.
                return Utils.getFirstAlphanumeric(item.getName()).toUpperCase(Locale.getDefault());
        }
    }

    /**
     * The key matches the one getView reads back, so recycled rows find their holder.
     */
    protected void setViewTag(View row, Object holder) {
        row.setTag(VIEW_LAYOUT_ID, holder);
    }

    private void addTags(ViewGroup tagContainer, ExhibitorMainData data) {
        // Each tag id string is parsed as a long and looked up in the active fair's tag data; ids
        // with no tag entry add no icon.
        for (String tagIdStr : data.getTags()) {
            TagData tag = MesseLeipzigApp.getInstance().getActiveFairData().getTagsData(MesseLeipzigApp.getInstance()).get(Long.parseLong(tagIdStr));
            if (tag != null) {
                ImageView tagIv = new ImageView(getContext());
                tagContainer.addView(tagIv, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The icon view is added even when no fair data is loaded, but its image is only
                // requested when fair data exists.
                if (!MesseLeipzigApp.getInstance().noFairData()) {
                    ImageLoader.getInstance().displayImage(MesseLeipzigApp.getFairUrl(tag.getLogoUrl()), tagIv);
                }
            }
        }
    }

    public class FilterClass extends Filter {

        /**
         * Maps sortId 1 to the name comparators and 2 to the location ones, with direction 1
         * choosing the inverse; any other sortId yields null, which Collections.sort treats as
         * natural ordering.
         */
        private Comparator<ExhibitorMainData> getSortType(int sortId, int sortDirection) {
            Comparator<ExhibitorMainData> c = null;

            if (sortId == 1) {
                if (sortDirection == 1) {
                    c = ExhibitorMainData.SortByName.INVERSE;
                } else {
                    c = ExhibitorMainData.SortByName.DEFAULT;
                }

            } else if (sortId == 2) {
                if (sortDirection == 1) {
                    c = ExhibitorMainData.SortByLocation.INVERSE;
                } else {
                    c = ExhibitorMainData.SortByLocation.DEFAULT;
                }
            }

            return c;
        }

        /**
         * Returns the first count characters, or the whole string when it is shorter, because
         * substring then throws and the original value is kept.
         */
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
         * Android's Filter calls this on a worker thread; publishResults applies the result on the
         * UI thread.
         */
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                results.values = mOriginalItems;
                results.count = mOriginalItems.size();
                // The list's database reloads share these criteria and must not keep the cleared
                // text.
                if (mSearchCriteria != null) {
                    mSearchCriteria.setSearchText(null);
                }

            } else {
                ArrayList<ExhibitorMainData> newItems = new ArrayList<>();
                String constraintstr = constraint.toString().toLowerCase(Locale.getDefault());

                // Category mode filters a snapshot of the original items in memory; the copy is
                // taken under the lock so add() cannot change the list during iteration.
                if (mCategory) {
                    List<ExhibitorMainData> originalItems;
                    synchronized (mItemsLock) {
                        originalItems = new ArrayList<>(mOriginalItems);
                    }
                    for (ExhibitorMainData item : originalItems) {
                        final String lowerCaseItemName = item.getName().toLowerCase(Locale.getDefault());
                        // A prefix match is tried first, and from two characters on a substring
                        // match also counts: "ab" matches "lab tools" by substring, while "a" does
                        // not match "lab" because a single character needs a prefix hit.
                        if (getFirstLetters(lowerCaseItemName, constraintstr.length()).equals(constraintstr)) {
                            newItems.add(item);
                        } else if (constraintstr.length() >= 2
                                && lowerCaseItemName.contains(constraintstr)) {
                            newItems.add(item);
                        }
                    }
                } else {
                    // The exhibitor search type is used when no criteria were supplied; the criteria
                    // object is kept and reused for later searches.
                    if (mSearchCriteria == null) {
                        mSearchCriteria = new SearchCriteria();
                        mSearchCriteria.setSearchType(SearchCriteria.TYPE_EXHIBITOR);
                    }

                    // The database query reads the lower-cased constraint from the criteria, and
                    // the values of the result map are sorted by the current sort settings.
                    mSearchCriteria.setSearchText(constraintstr);
                    newItems.addAll(MesseLeipzigApp.getInstance().getDatabaseManager().selectExhibitors(mSearchCriteria).values());
                    Collections.sort(newItems, getSortType(sortId, sortDirection));
                }

                results.values = newItems;
                results.count = newItems.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // mItems is set after swapItems so getCount and getItem read the new result; an empty
            // constraint makes it the original list again.
            swapItems((List<ExhibitorMainData>) results.values);
            mItems = (ArrayList<ExhibitorMainData>) results.values;
            notifyDataSetChanged();
        }
    }
}
