/*
 * Shows search filter choices either as category rows with a text summary of the active choices
 * (MODE_CATEGORY) or as checkbox rows the user toggles (MODE_TYPE). mSelectedItems holds what is
 * checked in this list. mActiveFilters is the caller's list of already active filters: it is
 * matched by name to pre-check rows and edited in place when a choice is removed. Clicks go
 * through changeCheckboxState to toggleSelection, which keeps the first item as a default selected
 * whenever nothing else is, and reports additions and removals to the EventFilterChangedListener.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.widget.ExCheckbox;

import java.util.ArrayList;
import java.util.List;

/***
 * Adapter to get search filters
 */
public class EventFilterAdapter extends ArrayAdapter<FilterItem> {
    private final LayoutInflater mLayoutInflater;
    /**
     * Applied to the selection text and the checkbox when a row is inflated.
     */
    private final int mHighlightColor;
    /**
     * Items checked in this list; getSelectedItems returns this same list, not a copy.
     */
    private final ArrayList<FilterItem> mSelectedItems;
    /**
     * The caller's list, kept by reference: onEventDataChanged removes entries from it, so the
     * caller sees those removals.
     */
    private final ArrayList<FilterItem> mActiveFilters;
    private static final int VIEW_LAYOUT_ID = R.layout.search_event_row;
    /**
     * Set once in the constructor; getView applies it only when inflating a row.
     */
    private int mCurrentMode;
    /**
     * Computed once in the constructor. When false and nothing is selected, getView selects the
     * first item as a default.
     */
    private boolean hasActiveFilters;
    private EventFilterChangedListener mEventFilterChangedListener;
    private SearchCriteria mSearchCriteria;
    private static final int NOT_SELECTED = -1;
    public static final int MODE_CATEGORY = 0;
    public static final int MODE_TYPE = 1;

    public EventFilterAdapter(Context context, List<FilterItem> objects, ArrayList<FilterItem> activeFilters,
                              int mode, int highlightColor) {
        super(context, 0, objects);
        mLayoutInflater = LayoutInflater.from(context);
        mSelectedItems = new ArrayList<FilterItem>();
        mActiveFilters = activeFilters;
        mCurrentMode = mode;
        hasActiveFilters = hasActiveFilters(objects);
        mSearchCriteria = MesseLeipzigApp.getInstance().getSearchCriteria();
        mHighlightColor = highlightColor;
    }

    /**
     * True as soon as any item's name equals a non-empty active filter name. The break only leaves
     * the inner loop, so the outer loop runs on without changing the answer.
     */
    private boolean hasActiveFilters(List<FilterItem> objects) {
        boolean result = false;
        if (mActiveFilters != null && mActiveFilters.size() > 0) {
            for (FilterItem item : objects) {
                for (FilterItem activeFilter : mActiveFilters) {
                    String activeName = activeFilter.getName();
                    if (!TextUtils.isEmpty(activeName) && activeName.equals(item.getName())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the summary for a category from the names of active filters with this key, joined by
     * ", ". At most four matching filters are counted, including ones with empty names, which add
     * no text. Example: names A, B, C, D, E under the key give "A, B, C, D". Returns null when
     * nothing matches, and getView then shows the "all" string.
     */
    private String getActiveFilters(String key) {
        String result = null;
        if (!TextUtils.isEmpty(key) && mActiveFilters != null && !mActiveFilters.isEmpty()) {
            int maxCount = 4;
            int counter = 0;
            for (FilterItem item : mActiveFilters) {
                if (key.equals(item.getKey())) {
                    if (!TextUtils.isEmpty(item.getName())) {
                        if (result == null) {
                            result = item.getName();
                        } else {
                            result = result.concat(", " + item.getName());
                        }
                    }
                    counter++;
                    if (counter == maxCount) {
                        break;
                    }
                }
            }
        }


        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    /**
     * True only when every row's item is in mSelectedItems; an empty adapter yields true.
     */
    public boolean areAllItemSelected() {
        for (int i = 0; i < getCount(); ++i) {
            FilterItem item = getItem(i);
            if (!mSelectedItems.contains(item)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Each selected item first goes through the removal path, which may drop its entry from
     * mActiveFilters and notify the listener; only then is the selection cleared.
     */
    public void deselectAll() {
        for (FilterItem item : mSelectedItems) {
            onEventDataChanged(false, item);
        }
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public ArrayList<FilterItem> getSelectedItems() {
        return mSelectedItems;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        FilterItem item = getItem(position);
        String name = null, key = null;
        if (item != null) {
            name = item.getName();
            key = item.getKey();
        }
        // Everything in this block, including mode-dependent visibility, click listeners and
        // default selection, happens only for newly inflated rows; recycled rows keep what was set
        // then.
        if (convertView == null || (convertView.getTag(VIEW_LAYOUT_ID) == null)) {
            convertView = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.mainText);
            viewHolder.selection = (TextView) convertView.findViewById(R.id.selectionText);
            viewHolder.selection.setTextColor(mHighlightColor);
            viewHolder.checkBox = (ExCheckbox) convertView.findViewById(android.support.design.R.id.checkbox);
            viewHolder.checkBox.setHighlightColor(mHighlightColor);
            viewHolder.filterLayout = (LinearLayout) convertView.findViewById(R.id.filter_layout);
            if (mCurrentMode == MODE_CATEGORY) {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.selection.setVisibility(View.VISIBLE);
            } else if (mCurrentMode == MODE_TYPE) {
                viewHolder.selection.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                if (item != null) {
                    // Rows keyed "time" get a radio-style checkbox, so clicking one makes
                    // changeCheckboxState clear all other selections first.
                    if (!TextUtils.isEmpty(key) && "time".equals(key)) {
                        viewHolder.checkBox.setCheckedStatus(-1);
                        viewHolder.checkBox.setRadio(true);
                    }
                }
                // Pre-selects a row whose name is an active filter. Failing that, when nothing is
                // selected and no item matched any active filter, the first item becomes the
                // default.
                if (filterIsActive(item) && !mSelectedItems.contains(item)) {
                    toggleSelection(item);
                } else if (mSelectedItems != null && mSelectedItems.isEmpty() && !hasActiveFilters) {
                    FilterItem firstItem = getItem(0);
                    toggleSelection(firstItem);

                }
                // Both listeners read the item from the checkbox tag at click time, because the
                // row may have been rebound to another item since the listener was attached.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof ExCheckbox) {
                            ExCheckbox checkBox = (ExCheckbox) v;
                            changeCheckboxState(checkBox);
                        }
                    }
                });
                viewHolder.filterLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof LinearLayout) {
                            // A click anywhere on the row finds the checkbox inside it and acts as
                            // if the checkbox itself were clicked.
                            View view = v.findViewById(android.support.design.R.id.checkbox);
                            ExCheckbox checkBox = (ExCheckbox) view;
                            changeCheckboxState(checkBox);
                        }
                    }
                });
            }
            convertView.setTag(VIEW_LAYOUT_ID, viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag(VIEW_LAYOUT_ID);
        // Text and checkbox tag are set only when the item has both a name and a key; otherwise a
        // recycled row keeps its previous text and tag.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(key)) {
            viewHolder.text.setText(name);
            viewHolder.checkBox.setTag(item);
            // Only category rows show the selection text: the active names for this key, or the
            // "all" string.
            if (viewHolder.selection.getVisibility() == View.VISIBLE) {
                String result = getActiveFilters(key);

                if (!TextUtils.isEmpty(result)) {
                    viewHolder.selection.setText(result);
                } else {
                    viewHolder.selection.setText(R.string.Search_Criteria_All);
                }
            }

        }
        viewHolder.text.setTextColor(0xFF333333);

        // Set on every bind, also in category mode where the checkbox is hidden.
        viewHolder.checkBox.setCheckedStatus(getSelectionState(item));

        if (position == NOT_SELECTED) {
            convertView.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_bg_normal);
        }

        return convertView;
    }

    /**
     * A radio checkbox clears every selection before the toggle, so for any row but the first the
     * click always ends with that item selected. The state is read back afterwards because
     * toggleSelection does not refresh the list when it removes an item and others stay selected.
     */
    private void changeCheckboxState(ExCheckbox checkBox) {
        if (checkBox != null) {
            Object object = checkBox.getTag();
            if (checkBox.isRadio()) {
                deselectAll();
            }
            if (object instanceof FilterItem) {
                FilterItem item = (FilterItem) object;
                toggleSelection(item);
                checkBox.setCheckedStatus(getSelectionState(item));
            }
        }
    }

    /**
     * Matches on name alone and ignores the key, unlike the removal in onEventDataChanged, which
     * compares both.
     */
    private boolean filterIsActive(FilterItem item) {
        if (mActiveFilters != null && mActiveFilters.size() > 0) {
            String itemName = item.getName();
            if (!TextUtils.isEmpty(itemName)) {
                for (FilterItem activeFilter : mActiveFilters) {
                    String activeFilterName = activeFilter.getName();
                    if (itemName.equals(activeFilterName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set all the items selected.
     */
    public void selectAll() {
        // Every non-null item is added and still sent through onEventDataChanged with false, which
        // drops its matching active filter and calls onEventFilterRemoved.
        mSelectedItems.clear();
        for (int i = 0; i < getCount(); ++i) {
            FilterItem item = getItem(i);
            if (item != null) {
                mSelectedItems.add(item);
                onEventDataChanged(false, item);
            }
        }
        notifyDataSetChanged();
    }

    public void setEventFilterChangedListener(EventFilterChangedListener mEventFilterChangedListener) {
        this.mEventFilterChangedListener = mEventFilterChangedListener;
    }

    /**
     * Does nothing without a listener, and mActiveFilters is then left unchanged too. On removal,
     * the matching active filter is deleted before onEventFilterRemoved runs, so the listener
     * already sees the reduced list; each active filter's key must be non-null for the comparison.
     */
    private void onEventDataChanged(boolean willBeSelected, FilterItem item) {
        if (mEventFilterChangedListener != null) {
            if (willBeSelected) {
                mEventFilterChangedListener.onEventFilterAdded(item);
            } else {

                // Removes only the first active filter with the same key and name.
                if (mActiveFilters != null) {
                    FilterItem itemToRemove = null;
                    for (FilterItem activeItem : mActiveFilters) {
                        if (activeItem.getKey().equals(item.getKey())
                                && TextUtils.equals(activeItem.getName(), item.getName())) {
                            itemToRemove = activeItem;
                            break;
                        }
                    }

                    if (itemToRemove != null) {
                        mActiveFilters.remove(itemToRemove);
                    }
                }

                mEventFilterChangedListener.onEventFilterRemoved(item);
            }
        }
    }

    /**
     * Get the selection state for one item.
     *
     * @param item The item to test.
     * @return STATUS_CHECKED if {@code item} is selected or an active filter, STATUS_UNCHECKED otherwise.
     */
    protected int getSelectionState(FilterItem item) {
        // && binds tighter than ||, so an active filter counts as selected even when it is not in
        // mSelectedItems.
        if (item != null && mSelectedItems.contains(item) || filterIsActive(item)) {
            // Example: after deselectAll, an item still reads as checked while mActiveFilters
            // holds any entry with its name, such as when no listener removed it.
            return ExCheckbox.STATUS_CHECKED;
        }

        return ExCheckbox.STATUS_UNCHECKED;
    }

    /**
     * Toggle the selection state of an item.
     * <p/>
     * <p>If the last selected item is unselected, the first item becomes selected.</p>
     *
     * @param item Item to change selection state.
     * @return Whether the item was selected or the first item was toggled.
     */
    protected boolean toggleSelection(FilterItem item) {
        // Item 0 acts as the default. Selecting it clears all others and fires no added callback.
        // Selecting any other item drops item 0, and removing the last selection brings item 0
        // back. The removal branch does not return true, so callers refresh the
        // checkbox themselves.
        if (item != null) {
            // getPosition gives -1 for an item not in the adapter, which then takes the non-first
            // path.
            int index = getPosition(item);
            if (index == 0) {
                // The first item's branch fires no callback for itself, though deselectAll still
                // reports every item it clears.
                if (getSelectionState(item) == ExCheckbox.STATUS_UNCHECKED) {
                    deselectAll();
                    mSelectedItems.add(item);
                } else {
                    mSelectedItems.remove(item);
                }
                notifyDataSetChanged();
                return true;
            }
            if (!mSelectedItems.contains(item)) {
                mSelectedItems.add(item);
                onEventDataChanged(true, item);
                FilterItem firstItem = getItem(0);
                // Example: with {first} selected, choosing item 2 gives {first, item 2}, and then
                // the first is dropped, leaving {item 2}.
                if (mSelectedItems.contains(firstItem) && mSelectedItems.size() > 1) {
                    mSelectedItems.remove(firstItem);
                }
                notifyDataSetChanged();
                return true;
            } else {
                mSelectedItems.remove(item);
                onEventDataChanged(false, item);
                // Continuing the example: removing item 2 leaves an empty list, so the first item
                // is re-added, giving {first} again. The list is refreshed only in this case.
                if (mSelectedItems.size() == 0) {
                    mSelectedItems.add(getItem(0));
                    notifyDataSetChanged();
                }
            }
        }
        return false;
    }


    /**
     * Views of one row, looked up once at inflation and stored under the layout-id tag key.
     */
    private static class ViewHolder {
        TextView text;
        ExCheckbox checkBox;
        TextView selection;
        LinearLayout filterLayout;
    }

    /**
     * onEventFilterAdded fires from toggleSelection when a non-first item is selected.
     * onEventFilterRemoved fires whenever onEventDataChanged gets false, including from
     * deselectAll and selectAll.
     */
    public interface EventFilterChangedListener {
        void onEventFilterAdded(FilterItem item);

        void onEventFilterRemoved(FilterItem item);
    }
}
