/*
 * Shows halls as rows with the hall name and, when one is present, its branch on a second line.
 * Two separate indices are kept: selectedPos, set through setSelection, picks the row drawn with
 * the pressed background, while mSelectedItemIndex is only stored and read back through its getter
 * and setter.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.HallData;

import java.util.List;

public class QuickfinderAdapter extends ArrayAdapter<HallData> {

    private static final int NOT_SELECTED = -1;

    /**
     * -1 never equals a position, so no row is highlighted until setSelection supplies one.
     */
    private int selectedPos = NOT_SELECTED;

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts at 0; setSelectedItemIndex redraws only when the value actually changes.
     */
    private int mSelectedItemIndex;
    
    private static class ViewHolder {
        public TextView text;
        public TextView subText;
    }
    
    public QuickfinderAdapter(Context context, List<HallData> fastfinderItems) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // ArrayAdapter default.
        super(context, 0, fastfinderItems);
        mLayoutInflater = LayoutInflater.from(context);
    }

    public int getSelectedItemIndex() {
        return mSelectedItemIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.simple_list_row_left, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            viewHolder.subText = (TextView) convertView.findViewById(R.id.subText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        final HallData hallData = getItem(position);
        viewHolder.text.setText(hallData.getName());
        
        final String branch = hallData.getBranch();
        viewHolder.subText.setText(branch);
        // A null or empty branch hides the second line; otherwise it is made visible again, since
        // a recycled row may have hidden it.
        viewHolder.subText.setVisibility(TextUtils.isEmpty(branch) ? View.GONE : View.VISIBLE);
        
        boolean isSelected = (selectedPos == position);
        if(isSelected) {
            convertView.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_bg_normal);
        }
        
        return convertView;
    }

    public void setSelectedItemIndex(int selectedItemIndex) {
        if (selectedItemIndex != mSelectedItemIndex) {
            mSelectedItemIndex = selectedItemIndex;
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the highlighted position and redraws; passing -1 clears the highlight.
     */
    public void setSelection(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }
}
