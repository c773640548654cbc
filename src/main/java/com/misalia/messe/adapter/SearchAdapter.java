/*
 * Builds the list of search criteria the user can refine, one label per row, and shows each label
 * with the value currently chosen in the given SearchCriteria. The labels are fixed in the
 * constructor, and getView matches a row's label against the same string resources to choose which
 * value becomes the sub text.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.widget.SearchCriteriaRow;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter implements ListAdapter {
    private final Context mContext;
    private int mHighlightColor;

    /**
     * Fixed once the constructor finishes, and left empty when no SearchCriteria is given.
     */
    private final ArrayList<String> mItems = new ArrayList<String>();
    private final SearchCriteria mSearchCriteria;

    public SearchAdapter(Context context, SearchCriteria searchCriteria, int highlightColor) {
        mContext = context;
        mSearchCriteria = searchCriteria;
        mHighlightColor = highlightColor;


        if (mSearchCriteria != null) {
            // The category row appears only when the chosen category has at least one subcategory;
            // its label is the thematic-areas string when the app reports isBuchmesse, and the
            // category string otherwise.
            if (mSearchCriteria.getProductCategory() != null && mSearchCriteria.getProductCategory().getSubCategories() != null && mSearchCriteria.getProductCategory().getSubCategories().size() > 0) {
                if (MesseLeipzigApp.getInstance().isBuchmesse()) {
                    mItems.add(context.getString(R.string.Search_Item_Thematic_Areas));
                } else {
                    mItems.add(context.getString(R.string.Search_Item_Category));
                }
            }


            // The halls row is offered only when the search is not already limited to a hall and
            // the fair has more than one hall; with a hall count of 1 it is left out.
            if (!mSearchCriteria.isAlreadyFilteredByHall() && MesseLeipzigApp.getInstance().getHallCount() > 1) {
                mItems.add(context.getString(R.string.Search_Item_Halls));
            }

        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing views
        SearchCriteriaRow row;
        // A recycled view is cast to SearchCriteriaRow, which holds because this adapter creates
        // no other view type.
        if (convertView == null) {
            row = new SearchCriteriaRow(mContext, mHighlightColor);
        } else {
            row = (SearchCriteriaRow) convertView;
        }
        String subText = "";
        String mainText = getItem(position);
        row.setMainText(getItem(position));
        if (mSearchCriteria != null) {
            Context context = row.getContext();
            String item = getItem(position);

            // Labels are compared as text: either category label maps to the category display, the
            // halls label to the hall display, and any other label keeps an empty sub text.
            if (context.getString(R.string.Search_Item_Thematic_Areas).equals(item) || context.getString(R.string.Search_Item_Category).equals(item)) {
                subText = mSearchCriteria.getProductCategoryDisplay();
            } else if (context.getString(R.string.Search_Item_Halls).equals(item)) {
                subText = mSearchCriteria.getHallDisplay();
            }
            row.setMainText(mainText);
            row.setSubText(subText);
        }
        return row;
    }
}
