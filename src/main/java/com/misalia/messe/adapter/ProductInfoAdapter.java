/*
 * Lists products with a thumbnail, name, exhibitor, category and a favorite star, and narrows them
 * by name through a nested Filter. New entries arrive through add, which locks mOriginalItems
 * while it appends, and performFiltering copies that same list under the same lock before scanning
 * it on the filter's worker thread; publishResults then installs the result in the SectionAdapter
 * base and in mItems. A tap on a row's star reaches onClick on this adapter, which reads the
 * product from the star's tag, flips its favorite state in FavoriteManager and redraws. Section
 * captions group either by the first alphanumeric character of the name or by the exhibitor's
 * first hall.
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
import com.misalia.messe.model.ProductInfoData;
import com.misalia.utils.ColorUtils;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ProductInfoAdapter extends SectionAdapter<ProductInfoData> implements View.OnClickListener {

    public static final int GROUP_BY_NAME = 1;

    public static final int GROUP_BY_LOCATION = 2;

    private static final int VIEW_LAYOUT_ID = R.layout.row_search_result_product;

    private static final int NOT_SELECTED = -1;

    /**
     * -1 never equals a real position, so no row gets the pressed background until setSelection
     * supplies one.
     */
    private int selectedPos = NOT_SELECTED;

    /**
     * Only stored and read back through getShowFavorites and setShowFavorites.
     */
    private boolean mShowFavorites;
    private Filter mFilter;
    private List<ProductInfoData> mItems;
    /**
     * Source list for filtering and the lock shared by add and performFiltering; it starts as the
     * same object as mItems.
     */
    private final List<ProductInfoData> mOriginalItems;
    /**
     * Fair highlight color, or the app's main color from resources when no fair configuration is
     * loaded; it becomes the selected tint of the favorite star.
     */
    private final int mHighlightColor;

    private static class ViewHolder {
        TextView nameText;
        TextView exhibitorText;
        TextView countryText;
        ImageView image;
        LinearLayout row;
        ImageView fav;
    }

    public ProductInfoAdapter(Context context) {
        this(context, new ArrayList<ProductInfoData>());
    }

    public ProductInfoAdapter(Context context, List<ProductInfoData> itemList) {
        super(context, itemList);
        mItems = itemList;
        mOriginalItems = mItems;
        if (MesseLeipzigApp.getInstance() != null && MesseLeipzigApp.getInstance().getFairConfiguration() != null) {
            mHighlightColor = MesseLeipzigApp.getInstance().getFairConfiguration().getHighlightColor();
        } else {
            mHighlightColor = ContextCompat.getColor(context, R.color.main_color);
        }

    }

    public void add(Collection<ProductInfoData> items) {
        // Until a filter publishes a new list, mItems and mOriginalItems are one object, so added
        // items also join the filter's source; the lock keeps a filter pass from copying the list
        // in the middle of an append.
        synchronized (mOriginalItems) {
            this.mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero rows when mItems is null.
        return this.mItems != null ? this.mItems.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FilterClass();
        }
        return mFilter;
    }

    @Override
    public ProductInfoData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        // A view without the holder under the layout id key is inflated fresh instead of being
        // cast to ViewHolder.
        if (view != null && view.getTag(VIEW_LAYOUT_ID) != null) {
            viewHolder = (ViewHolder) view.getTag(VIEW_LAYOUT_ID);
        } else {
            view = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);
            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.exhibitorText = (TextView) view.findViewById(R.id.exhibitorText);
            viewHolder.countryText = (TextView) view.findViewById(R.id.countryText);
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.image.setId(View.NO_ID);
            viewHolder.row = (LinearLayout) view.findViewById(R.id.exhibitor_slider);
            viewHolder.fav = (ImageView) view.findViewById(R.id.favourite_image_view);
            // A single listener, the adapter itself, serves every star; which product was tapped
            // is found later through the tag set while binding.
            viewHolder.fav.setOnClickListener(this);

            // On API 21 and later the star's tint follows its selected state: the highlight color
            // when selected and a fixed color otherwise. ColorUtils.setFavoriteIconStateList is
            // then applied on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList colorStateList = new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_selected}, //selected
                        new int[]{-android.R.attr.state_selected} //not selected
                }, new int[]{
                        mHighlightColor,//selected
                        Color.parseColor("#efefef") //not selected
                });
                viewHolder.fav.setImageTintList(colorStateList);
            }
            ColorUtils.setFavoriteIconStateList(viewHolder.fav);

            setViewTag(view, viewHolder);
            setHeadTag(view, null);
        }

        ProductInfoData productInfo = getItem(position);
        //set favourite item
        viewHolder.fav.setTag(productInfo);
        viewHolder.row.setTag(productInfo);
        //set image if needed

        if (viewHolder.image.getTag() != productInfo) {
            viewHolder.image.setTag(productInfo);
            String imageUrl = MesseLeipzigApp.getFairUrl(productInfo.getThumbnailUrl());
            if (TextUtils.isEmpty(imageUrl)) {
                MesseLeipzigApp.getInstance().displayListLogoGray(viewHolder.image, null);
            } else {
                ImageLoader.getInstance().displayImage(imageUrl, viewHolder.image);
            }
        }

        //set name text
        if (!TextUtils.isEmpty(productInfo.getName())) {
            viewHolder.nameText.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(productInfo.getName());
        } else {
            viewHolder.nameText.setVisibility(View.GONE);
        }

        //set exhibitor name
        if (!TextUtils.isEmpty(productInfo.getExhibitorName())) {
            viewHolder.exhibitorText.setVisibility(View.VISIBLE);
            viewHolder.exhibitorText.setText(productInfo.getExhibitorName());
        } else {
            viewHolder.exhibitorText.setVisibility(View.GONE);
        }

        //set product category
        if (!TextUtils.isEmpty(productInfo.getProductCategoryName())) {
            viewHolder.countryText.setVisibility(View.VISIBLE);
            viewHolder.countryText.setText(productInfo.getProductCategoryName());
        } else {
            viewHolder.countryText.setVisibility(View.GONE);
        }


        // The selected state drives the star's tint list, so favorites show in the highlight
        // color.
        boolean isFav = FavoriteManager.getInstance().isFavorite(productInfo);
        viewHolder.fav.setSelected(isFav);

        if (position == selectedPos) {
            view.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
        } else {
            viewHolder.row.setBackgroundResource(R.drawable.list_item_bg_normal);

        }

        return view;
    }

    public boolean getShowFavorites() {
        return mShowFavorites;
    }

    @Override
    public void onClick(View v) {
        // Only star clicks arrive here; the redraw rebinds every visible row from FavoriteManager.
        checkStates((ProductInfoData) v.getTag(), v);
        notifyDataSetChanged();
    }

    public void setSelection(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    public void setShowFavorites(boolean pShowFavorites) {
        mShowFavorites = pShowFavorites;
    }

    /**
     * Only the favorite star's id is handled, and clicks from any other view change nothing.
     * Checking the current state first makes this a toggle: a favorite is removed, any other
     * product is added, and the star's selected state is set to match.
     */
    private void checkStates(ProductInfoData productInfo, View cView) {

        switch (cView.getId()) {
            case R.id.favourite_image_view:
                boolean isfav;
                if (FavoriteManager.getInstance().isFavorite(productInfo)) {
                    FavoriteManager.getInstance().removeFavorite(productInfo);
                    isfav = false;
                } else {
                    FavoriteManager.getInstance().addFavorite(productInfo);
                    isfav = true;
                }
                cView.setSelected(isfav);

                break;
        }

    }

    @Override
    protected String getCaption(ProductInfoData item, int groupBy) {
        // For GROUP_BY_NAME, and for any unknown grouping value, the caption is the first
        // alphanumeric character of the name, upper-cased in the default locale.
        switch (groupBy) {
            case GROUP_BY_NAME:
                return Utils.getFirstAlphanumeric(item.getName()).toUpperCase(Locale.getDefault());

            case GROUP_BY_LOCATION:
                // Products without exhibitor data go to a section with an empty caption; otherwise
                // the caption is the name of the exhibitor's first hall, so its hall list must not
                // be empty.
                if (item.getExhibitorMainData() == null) {
                    return "";
                }
                return item.getExhibitorMainData().getHalls().get(0).name;

        }
        return Utils.getFirstAlphanumeric(item.getName()).toUpperCase(Locale.getDefault());
    }

    @Override
    protected void setViewTag(View view, Object tag) {
        view.setTag(VIEW_LAYOUT_ID, tag);
    }

    public class FilterClass extends Filter {

        /**
         * Returns the first firstLettersCount characters, or the whole name when it is shorter, so
         * a name shorter than the constraint can never match by prefix.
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
            final List<ProductInfoData> results = new ArrayList<ProductInfoData>();
            // Matching ignores case in the default locale: with constraint "la", "Lamp" matches by
            // prefix and "Table" by containment, while a single "l" matches only names that start
            // with l.
            if (constraint != null && constraint.length() != 0) {
                // items starting with the constraint, or containing it when it has at least two characters
                String constraintString = constraint.toString().toLowerCase(Locale.getDefault());
                final List<ProductInfoData> source;
                // Copying under the lock lets the scan run on the worker thread while add may
                // append on another thread.
                synchronized (mOriginalItems) {
                    source = new ArrayList<ProductInfoData>(mOriginalItems);
                }
                for (ProductInfoData item : source) {

                    // Products with a null name never match a non-empty constraint.
                    String itemName = item.getName();

                    if (itemName != null) {
                        itemName = itemName.toLowerCase(Locale.getDefault());

                        String firstLetters = getFirstLetters(itemName, constraintString.length());
                        if (firstLetters.equals(constraintString)) {
                            results.add(item);
                        } else if (constraintString.length() >= 2 && itemName.contains(constraintString)) {
                            results.add(item);
                        }
                    }

                }
                oReturn.values = results;
                oReturn.count = results.size();
            } else {
                // An empty or null constraint hands back the original list object itself,
                // restoring every product.
                oReturn.values = mOriginalItems;
                oReturn.count = mOriginalItems.size();
            }

            return oReturn;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; mItems is replaced as well because getCount and getItem read
            // it.
            swapItems((List<ProductInfoData>) results.values);
            mItems = (ArrayList<ProductInfoData>) results.values;
            notifyDataSetChanged();
        }
    }
}
