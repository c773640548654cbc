/*
 * Two-level filter dialog for events. The first list shows the categories from the search
 * criteria's event filter map, and tapping one shows that category's items. Selecting or removing
 * items reaches the dialog through the adapter's add and remove callbacks, which change a single
 * active-filter list fetched lazily from the search criteria. Back writes that list into the
 * criteria and returns to the categories, Done hands it to the filter listener, Reset empties it,
 * and Cancel just closes.
 */
package com.misalia.messe.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.EventFilterAdapter;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.FilterItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Defines the filter dialog for events.
 */
public class FilterEventsFragmentDialog extends BaseFilterFragmentDialog implements
        View.OnClickListener, ListView.OnItemClickListener,
        EventFilterAdapter.EventFilterChangedListener {

    private Button mDoneButton, mCancelButton;
    private ListView mEventsList;
    private EventFilterAdapter mFilterAdapter;
    private TextView mDialogTitle, mResetButton;
    private View mDivider,
            mDivider2;
    private ImageButton mBackButton;

    /**
     * Maps each category item to its child items; LinkedHashMap keeps the categories in insertion
     * order in the first list.
     */
    private LinkedHashMap<FilterItem, ArrayList<FilterItem>> mItems;
    private OnEventFilterActivatedListener mFilterListener;
    /**
     * Filled on first use by getActiveFilters and then edited in place by the add and remove
     * callbacks and by Reset.
     */
    private ArrayList<FilterItem> mActiveFilters;

    // 0 = event list, 1 = elements of one event
    private int mCurrentMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;


        rootView = inflater.inflate(R.layout.filter_event_dialog, container, false);


        mBackButton = (ImageButton) rootView.findViewById(R.id.backButton);
        // The tag holds the tracking string resource for this button.
        mBackButton.setTag(R.id.tracking, R.string.Tracking_Click_Back );
        mBackButton.setOnClickListener(this);
        mDivider = rootView.findViewById(R.id.divider);
        setBackgroundColor(mDivider);
        mDivider2 = rootView.findViewById(R.id.divider2);
        setBackgroundColor(mDivider2);
        mDoneButton = (Button) rootView.findViewById(R.id.doneButton);
        mDoneButton.setTag(R.id.tracking, R.string.Tracking_Click_Done );


        mDoneButton.setText(R.string.Dialog_Done);

        mDoneButton.setOnClickListener(this);
        mDoneButton.setTextColor(getHighlightColor());


        mCancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        mCancelButton.setTag(R.id.tracking, R.string.Tracking_Click_Cancel);
        mCancelButton.setOnClickListener(this);


        mResetButton = (TextView) rootView.findViewById(R.id.resetButton);
        mResetButton.setOnClickListener(this);
        mResetButton.setTextColor(getHighlightColor());



        mEventsList = (ListView) rootView.findViewById(R.id.list);
        mDialogTitle = (TextView) rootView.findViewById(R.id.dialog_title);
        changeDialogTitle(getString(R.string.Exhibitors_Fragment_Button_Filter));

        // The category adapter is built only when event filters exist; otherwise the list stays
        // empty.
        mItems = getSearchCriteria().getEventFilters();
        // show activated filters
        ArrayList<FilterItem> activeFilters = getSearchCriteria().getActiveEventFilter();

        // load event data
        if (mItems != null && mItems.size() > 0) {
            createAdapter(new ArrayList<FilterItem>(mItems.keySet()), activeFilters,
                    EventFilterAdapter.MODE_CATEGORY);
        }

        return rootView;
    }

    /**
     * Each level change replaces the adapter; the mode also picks the header button, showing reset
     * on the category list and back inside a category.
     */
    private void createAdapter(ArrayList<FilterItem> items, ArrayList<FilterItem> activeItems,
                               int mode) {

        mFilterAdapter = new EventFilterAdapter(getContext(), items, activeItems, mode,
                getHighlightColor());
        mFilterAdapter.setEventFilterChangedListener(this);
        // mCurrentMode is updated only when the list view exists, so onItemClick reads the mode of
        // the adapter actually on screen.
        if (mEventsList != null) {
            mEventsList.setAdapter(mFilterAdapter);
            mEventsList.setOnItemClickListener(this);
            mCurrentMode = mode;
            if (mode == EventFilterAdapter.MODE_CATEGORY) {
                mBackButton.setVisibility(View.INVISIBLE);
                mResetButton.setVisibility(View.VISIBLE);
            } else {
                mBackButton.setVisibility(View.VISIBLE);
                mResetButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void doCancel(View view) {
        dismiss();
    }

    /**
     * Done hands the active list to the listener and closes; saveFilters is called only from the
     * back button.
     */
    public void doDone(View view) {
        if (mFilterListener != null) {
            mFilterListener.onFilterActivated(getActiveFilters());
        }
        dismiss();
    }

    private void saveFilters() {
        changeDialogTitle(getString(R.string.Exhibitors_Fragment_Button_Filter));

            if (getSearchCriteria() != null) {
                // remember event filter criteria
                getSearchCriteria().setActiveEventFilters(getActiveFilters());
            }



    }

    private void changeDialogTitle(String title) {
        if (mDialogTitle != null && !TextUtils.isEmpty(title)) {
            mDialogTitle.setText(title);
        }
    }


    @Override
    public void onClick(View view) {
        // The current selection is stored first, so the category list rebuilt from the criteria
        // shows it.
        if (view == mBackButton) {
            saveFilters();
            ArrayList<FilterItem> activeFilters = (getSearchCriteria() != null) ?
                    getSearchCriteria().getActiveEventFilter() : null;
            // back to the event list
            if (mItems != null) {
                createAdapter(new ArrayList<FilterItem>(mItems.keySet()), activeFilters,
                        EventFilterAdapter.MODE_CATEGORY);
            }

        } else if (view == mDoneButton) {
            doDone(view);
        } else if (view == mCancelButton) {
            doCancel(view);

        } else if (view == mResetButton) {
            // Reset empties the cached list and redraws; the same list object stays cached, so
            // later additions go into it.
            if (getActiveFilters() != null) {
                getActiveFilters().clear();
            }
            if (mFilterAdapter != null) {
                mFilterAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
       Object data = adapterView.getItemAtPosition(position);

        // Only taps on the category level open a category; on the item level, taps are ignored
        // here.
        if (mCurrentMode == EventFilterAdapter.MODE_CATEGORY &&
                data instanceof EventFilterItem) {
            // go one level deeper into the selected event
            changeDialogTitle(((EventFilterItem)data).getName());
            // get active event filters
            ArrayList<FilterItem> activeFilters = (getSearchCriteria() != null) ?
                    getSearchCriteria().getActiveEventFilter() : null;

            // The clicked item is used as the key into mItems to get its child list.
            createAdapter(mItems.get(data), activeFilters,
                    EventFilterAdapter.MODE_TYPE);
        }
    }

    public void setFilterListener(OnEventFilterActivatedListener listener) {
        mFilterListener = listener;
    }

    private ArrayList<FilterItem> getActiveFilters() {
        if (mActiveFilters == null) {
            mActiveFilters = getSearchCriteria().getActiveEventFilter();
        }
        return mActiveFilters;
    }



    @Override
    public void onEventFilterAdded(FilterItem item) {
        // The "All" entry, matched by its localised name, is never stored as a filter.
        String all = getString(R.string.Exhibitors_Fragment_Tab_All);
        if (item != null && !all.equals(item.getName())) {

            boolean exists = false;
            String itemName = item.getName();
            // Duplicates are found by name, so two items with the same name but different keys
            // count as one.
            for(FilterItem activeItem  : getActiveFilters()) {
                String activeName = activeItem.getName();
                if (!TextUtils.isEmpty(activeName) && activeName.equals(itemName)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {

                // check for time filters, they should be first in the list
                if (item.getKey().equals("time")) {
                    // add at first position
                    getActiveFilters().add(0, item);
                } else {
                    getActiveFilters().add(item);
                }
            }

        }
    }

    @Override
    public void onEventFilterRemoved(FilterItem item) {
        if (getActiveFilters() != null) {
            // Removal uses the list's own equality check, unlike the name comparison used when
            // adding.
            getActiveFilters().remove(item);
        }
    }

    public interface OnEventFilterActivatedListener {
        void onFilterActivated(ArrayList<FilterItem> filters);
    }

}
