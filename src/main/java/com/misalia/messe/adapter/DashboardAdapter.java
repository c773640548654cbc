/*
 * Renders dashboard entries as one text view each, with the entry's icon drawn above its label,
 * and reuses recycled rows through a holder kept in the view's tag.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.DashboardItem;

import java.util.List;

/**
 * Adapter for the dashboard items.
 */
public class DashboardAdapter extends ArrayAdapter<DashboardItem> {
    private final LayoutInflater mInflater;

    public DashboardAdapter(Context context, List<DashboardItem> objects) {
        // Resource id 0 is passed because getView inflates dashboard_item itself and never uses
        // ArrayAdapter's default row.
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.dashboard_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DashboardItem item = getItem(position);
        viewHolder.name.setText(item.getText());
        // Only the top drawable slot is set, so the icon appears above the text.
        viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, item.getDrawableId(), 0, 0);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The icon's drawable id serves as the row id, so entries that share an icon report the
        // same id.
        return getItem(position).getDrawableId();
    }

    private static class ViewHolder {
        public TextView name;
    }
}
