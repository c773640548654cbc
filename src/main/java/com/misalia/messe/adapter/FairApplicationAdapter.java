/*
 * Supplies fair-related app entries to a grid and pads the count up to a whole number of rows, so
 * the last row is filled with empty cells. Real positions show an app's icon and display name;
 * padding positions return no item, an id of -1 and blank views.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.FairApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collection;
import java.util.List;

public class FairApplicationAdapter extends ArrayAdapter<FairApplication> {
    private final List<FairApplication> mItems;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Number of grid columns; it must be non-zero because getCount divides by it.
     */
    private final int mColumnCount;

    private static class ViewHolder {
        ViewGroup frame;
        ImageView icon;
        TextView name;
        TextView desc;
    }

    public FairApplicationAdapter(Context context, List<FairApplication> items, final int columnCount) {
        super(context, 0, items);
        mItems = items;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mColumnCount = columnCount;
    }

    public void add(Collection<FairApplication> collection) {
            mItems.addAll(collection);
            notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 7 apps in 3 columns leave a remainder of 1, so 2 blank cells are added and the
        // count is 9.
        final int mod = mItems.size() % mColumnCount;
        return (mod == 0) ? mItems.size() : (mItems.size() + (mColumnCount - mod));
    }

    @Override
    public FairApplication getItem(int position) {
        if (position < mItems.size()) {
            return mItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position < mItems.size()) {
            // Ids come from the app object's hashCode, so two apps with the same hash share an id.
            return mItems.get(position).hashCode();
        } else {
            // Padding cells get -1.
            return -1L;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fair_apps_item, null);

            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(android.support.v4.R.id.icon);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        setItemBorder(holder.frame, position);
        final FairApplication app = getItem(position);
        if (app != null) {
            // Skips restarting the icon load when the same app is rebound.
            if (holder.icon.getTag() != app) {
                holder.icon.setTag(app);
                ImageLoader.getInstance().displayImage(app.getIconUrl(),  holder.icon);
            }
            holder.name.setText(app.getDisplayName());
            if (holder.desc != null) {
                holder.desc.setText(app.getDescription());
            }
        } else {
            // Padding cells clear the icon, its tag and the text, so a recycled view shows nothing
            // from a previous app; clearing the tag makes the next real app reload its icon.
            holder.icon.setImageDrawable(null);
            holder.icon.setTag(null);
            holder.name.setText("");
            if (holder.desc != null) {
                holder.desc.setText("");
            }
        }
        // Icon visibility is reset on every bind, blank cells included.
        holder.icon.setVisibility(View.VISIBLE);
        return convertView;
    }

    private void setItemBorder(ViewGroup frame, int position) {
        if (frame == null) {
            return;
        }
        if (position != 0 && position != 1 && position != (getCount() - mColumnCount) && position != (getCount() - 1)) {
            int column = position % mColumnCount;
        }
    }
}
