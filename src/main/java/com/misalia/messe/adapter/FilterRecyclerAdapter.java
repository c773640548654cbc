/*
 * Shows a list of FilterItem tags, each with its ellipsized name on a background of the one color
 * given at construction and a delete button. A click on that button is handed, with the item and
 * its bind-time position, to the listener set through setOnDeleteFilterListener. The adapter never
 * removes the item itself, so the listener decides what the click does to the list.
 */
package com.misalia.messe.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.FilterItem;
import com.misalia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FilterRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * The maximum title length handed to Utils.ellipsize.
     */
    private static final int MAX_FILTER_LENGTH = 35;

    /**
     * Held by reference, so clear() empties the very list the caller passed in.
     */
    private List<FilterItem> mValues;
    private int mColor;

    public FilterRecyclerAdapter(ArrayList<FilterItem> items, int color) {
        mValues = items;
        mColor = color;
    }

    /**
     * Only swaps the list reference; no notify call is made here, so the caller has to refresh the
     * RecyclerView afterwards.
     */
    public void setItems(List<FilterItem> items) {
        mValues = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter_tag, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Holders of any other type and null items are left unbound, keeping whatever their views
        // showed before.
        if (viewHolder instanceof ViewHolder) {
            final FilterItem item = mValues.get(position);
            if (item != null) {
                String title = item.getName();
                // An empty name clears whatever text a recycled holder already showed.
                if (!TextUtils.isEmpty(title)) {
                    ((ViewHolder)viewHolder).filterName.setText(Utils.ellipsize(title, MAX_FILTER_LENGTH));
                } else {
                    ((ViewHolder)viewHolder).filterName.setText("");
                }
                ((ViewHolder)viewHolder).background.setBackgroundColor(mColor);
                ((ViewHolder)viewHolder).deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteFilter(item, position);
                    }
                });
            }
        }
    }
    
    /**
     * Clicks made before a listener is set are dropped.
     */
    private void onDeleteFilter(FilterItem item, int position) {
        if (mListener != null) {
            mListener.onDeleteFilter(item, position);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void clear() {
        mValues.clear();
        // A full refresh is needed because every row disappears at once.
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout background;
        public TextView  filterName;
        public ImageView deleteButton;

        public ViewHolder(View view) {
            super(view);
            background = (LinearLayout)view.findViewById(R.id.background);
            filterName = (TextView)view.findViewById(R.id.filter_name);
            deleteButton = (ImageView)view.findViewById(R.id.delete_button);
        }
    }

    private OnDeleteFilterListener mListener;
    
    public void setOnDeleteFilterListener(OnDeleteFilterListener listener) {
        mListener = listener;
    }
    
    /**
     * Receives the item and its bind-time position; the adapter does not remove it, so the
     * implementer must update the list and notify.
     */
    public interface OnDeleteFilterListener {
        public void onDeleteFilter(FilterItem item, int position);        
    }
}
