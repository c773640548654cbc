/*
 * Lists search filters such as halls or countries as radio-style rows, with one row checked at
 * mSelectedIndex. A tap on a row's checkbox calls setSelectedIndex, whose redraw moves the check
 * to that row. The constructor also takes part of the app's current SearchCriteria into a new
 * private instance and records a type label from the element class.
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
import com.misalia.messe.model.CountryData;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.ISearchFilter;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.widget.ExCheckbox;

import java.util.List;

public class SearchFilterAdapter<T extends ISearchFilter> extends ArrayAdapter<T> {

    private static class ViewHolder {
        public TextView mainText;
        public TextView selectionText;
        public ExCheckbox checkBox;
    }

    /**
     * Starts at 0, so the first row is checked until the user picks another.
     */
    private int mSelectedIndex;
    private final LayoutInflater mLayoutInflater;
    private final String mExhibitors;
    private final int mHighlightColor;
    private String mType;
    private SearchCriteria mSearchCriteria;

    public SearchFilterAdapter(Context context, List<T> filters, int highlightColor) {
        super(context, 0, filters);

        // Each pass overwrites mType, so it ends as the label for the last element's exact class;
        // subclasses fall to the empty label because equals compares classes exactly, and an empty
        // list leaves it null.
        for (Object item : filters) {
            if (item.getClass().equals(HallData.class)) {
                mType = "hall";
            } else if (item.getClass().equals(CountryData.class)) {
                mType = "country";
            } else {
                mType = "";
            }
        }
        mHighlightColor = highlightColor;
        // Needs the app's search criteria to be non-null, since initializeSearchCriteria reads
        // from it directly.
        initializeSearchCriteria(MesseLeipzigApp.getInstance().getSearchCriteria());
        mLayoutInflater = LayoutInflater.from(context);
        mExhibitors = context.getString(R.string.Search_Selection_Exhibitor);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Needs a non-empty list: ArrayAdapter.getItem throws for an index outside it.
     */
    public ISearchFilter getSelectedItem() {
        return getItem(mSelectedIndex);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.search_halls_row, null);
            viewHolder = new ViewHolder();
            viewHolder.mainText = (TextView) convertView.findViewById(R.id.mainText);
            viewHolder.selectionText = (TextView) convertView.findViewById(R.id.selectionText);
            viewHolder.selectionText.setTextColor(mHighlightColor);
            viewHolder.checkBox = (ExCheckbox) convertView.findViewById(R.id.checkstate);
            viewHolder.checkBox.setHighlightColor(mHighlightColor);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // bound on every call so recycled rows select their current position
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(position);
            }
        });

        ISearchFilter cISearchFilter = getItem(position);
        if (cISearchFilter != null) {
            viewHolder.mainText.setText(cISearchFilter.getFilterName());
        }
        viewHolder.checkBox.setRadio(true);
        // Only the row at mSelectedIndex gets STATUS_CHECKED. Together with setRadio, this keeps
        // exactly one row checked.
        viewHolder.checkBox.setCheckedStatus(mSelectedIndex == position ? ExCheckbox.STATUS_CHECKED : ExCheckbox.STATUS_UNCHECKED);

        // Hall rows hide the selection text line.
        if (cISearchFilter instanceof HallData) {
            viewHolder.selectionText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A repeat of the current index is ignored, so tapping the row that is already checked causes
     * no redraw.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex != mSelectedIndex) {
            mSelectedIndex = selectedIndex;
            notifyDataSetChanged();
        }
    }

    /**
     * The new instance carries only the search type, category and hall id of the given criteria;
     * the source's other fields are not taken over.
     */
    private void initializeSearchCriteria(SearchCriteria search) {
        mSearchCriteria = new SearchCriteria();
        mSearchCriteria.setSearchType(search.getSearchType());
        mSearchCriteria.setSelectedCategories(search.getProductCategory());
        mSearchCriteria.setHallID(search.getHallID());
    }
}
