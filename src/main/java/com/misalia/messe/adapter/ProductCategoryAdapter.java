/*
 * Shows product categories as list rows with a name, an optional parent path and an item count,
 * and narrows them by name as the user types. getView draws rows from mItems, while the nested
 * filter always searches mOriginalItems and hands its result to publishResults, which installs it
 * both in the SectionAdapter base and in mItems. Each category's header is its section caption,
 * whatever grouping id is asked for. One highlighted row is tracked by position through
 * setSelection, and the fair's highlight color, when one is configured, tints the count text.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ProductCategoryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductCategoryAdapter extends SectionAdapter<ProductCategoryData> {

    public static final int GROUP_BY_CATEGORIES = 1;

    private static final int VIEW_LAYOUT_ID = R.layout.product_category_row;

    private static final int NOT_SELECTED = -1;

    /**
     * Position drawn with the pressed background; -1 never equals a real position, so no row is
     * highlighted until setSelection supplies one.
     */
    private int selectedPos = NOT_SELECTED;

    private List<ProductCategoryData> mItems;
    /**
     * Unfiltered source for the filter, set to the very list object the constructor receives;
     * every filter pass scans it, and an empty constraint hands it back whole.
     */
    private final List<ProductCategoryData> mOriginalItems;

    private Filter mFilter;
    /**
     * Zero means no fair configuration was available, so the count text keeps the color from the
     * layout.
     */
    private int mHighlighColor = 0;

    private static class ViewHolder {
        public TextView text1;
        public TextView text2;
        public TextView count;
        /**
         * Layout params text1 had when first inflated, kept so a reused row can get them back
         * after it was switched to centered params for an item without a parent path.
         */
        public ViewGroup.LayoutParams text1Params;
    }

    public ProductCategoryAdapter(Context context) {
        this(context, new ArrayList<ProductCategoryData>());
    }

    public ProductCategoryAdapter(Context context, List<ProductCategoryData> itemList) {
        super(context, itemList);
        mItems = itemList;
        mOriginalItems = mItems;

        if (MesseLeipzigApp.getInstance() != null && MesseLeipzigApp.getInstance().getFairConfiguration() != null) {
            mHighlighColor = MesseLeipzigApp.getInstance().getFairConfiguration().getHighlightColor();
        }

    }

    @Override
    protected String getCaption(ProductCategoryData item, int groupId) {
        return item.getCategoryHeader();
    }

    @Override
    protected void setViewTag(View view, Object tag) {
        view.setTag(VIEW_LAYOUT_ID, tag);
    }

    @Override
    public int getCount() {
        return (mItems.size());
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FilterClass();
        }
        return mFilter;
    }

    @Override
    public ProductCategoryData getItem(int position) {
        return (mItems.get(position));
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        // The holder is stored under the layout id key, so a recycled view without that key is
        // inflated anew instead of being cast to ViewHolder.
        if (view == null || view.getTag(VIEW_LAYOUT_ID) == null) {
            view = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);
            viewHolder = new ViewHolder();
            viewHolder.text1 = (TextView) view.findViewById(R.id.text1);
            viewHolder.text2 = (TextView) view.findViewById(R.id.text2);
            viewHolder.count = (TextView) view.findViewById(R.id.countText);
            viewHolder.text1Params = viewHolder.text1.getLayoutParams();

            if (mHighlighColor != 0) {
                viewHolder.count.setTextColor(mHighlighColor);
            }

            setViewTag(view, viewHolder);
            setHeadTag(view, null);
        } else {
            viewHolder = (ViewHolder) view.getTag(VIEW_LAYOUT_ID);
        }

        ProductCategoryData item = getItem(position);
        viewHolder.text1.setText(item.getName());

        viewHolder.text2.setText(item.getParentPath());
        // With no parent path the second line is hidden and text1 gets wrap-content params
        // centered vertically, so the name sits in the middle of the row; the else branch restores
        // the saved params because the same view may have been centered for an earlier item.
        if (viewHolder.text2.getText().length() == 0) {
            viewHolder.text2.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            viewHolder.text1.setLayoutParams(lp);
        } else {
            viewHolder.text2.setVisibility(View.VISIBLE);
            viewHolder.text1.setLayoutParams(viewHolder.text1Params);
        }

        // A zero count leaves the badge blank instead of showing 0, while a count of 12 is shown
        // as "12".
        if (item.getItemCount() == 0) {
            viewHolder.count.setText("");
        } else {
            viewHolder.count.setText(String.format("%d", item.getItemCount()));
        }

        if (position == selectedPos) {
            view.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
        } else {
            view.setBackgroundResource(R.drawable.list_item_bg_normal);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // A null entry at a position is reported as disabled; because areAllItemsEnabled returns
        // false, the list asks isEnabled for each row.
        return getItem(position) != null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    /**
     * Stores the highlighted position and redraws; passing -1 clears the highlight.
     */
    public void setSelection(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }


    public class FilterClass extends Filter {

        /**
         * Returns the first firstLettersCount characters, or the whole name when it is shorter:
         * for "tea" and a count of 5, substring throws, "tea" comes back, and it can never equal a
         * five-character constraint.
         */
        private String getFirstLetters(String name, int firstLettersCount) {
            String firstLetters = name;
            try {
                firstLetters = firstLetters.substring(0, firstLettersCount);
            } catch (IndexOutOfBoundsException ignore) {

            }
            return firstLetters;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults oReturn = new FilterResults();
            final List<ProductCategoryData> results = new ArrayList<ProductCategoryData>();
            // Runs on the filter's worker thread and ignores case in the default locale: with
            // constraint "pa", "Paper" matches by prefix and "Tape" by containment, while the
            // one-letter "a" matches only names that start with a.
            if (constraint != null && constraint.length() != 0) {
                // items starting with the constraint, or containing it when it has at least two characters
                String constraintString = constraint.toString().toLowerCase(Locale.getDefault());
                for (ProductCategoryData item : mOriginalItems) {

                    String itemName = item.getName().toLowerCase(Locale.getDefault());

                    String firstLetters = getFirstLetters(itemName, constraintString.length());

                    if (firstLetters.equals(constraintString)) {
                        results.add(item);
                    } else if (constraintString.length() >= 2 && itemName.contains(constraintString)) {
                        results.add(item);
                    }

                }
                oReturn.values = results;
                oReturn.count = results.size();
            } else {
                oReturn.values = mOriginalItems;
                oReturn.count = mOriginalItems.size();
            }

            return oReturn;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread with the list from performFiltering; mItems is replaced as
            // well because getCount and getItem read it.
            swapItems((List<ProductCategoryData>) results.values);
            mItems = (ArrayList<ProductCategoryData>) results.values;
            notifyDataSetChanged();
        }
    }
}
