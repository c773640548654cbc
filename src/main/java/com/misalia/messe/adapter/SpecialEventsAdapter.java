/*
 * Binds special events to list rows showing a title, an optional subtitle and an image, and marks
 * one chosen position with the app's pressed background. setSelectedIndex and setSelection both
 * store that position in selectedPos and refresh the list, and getView compares each row's
 * position with it; the initial -1 matches no row.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.SpecialEvent;

import java.util.List;

public class SpecialEventsAdapter extends ArrayAdapter<SpecialEvent> {

	private static final int NOT_SELECTED = -1;
	private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private int mSelectedIndex = NOT_SELECTED;
    
    public SpecialEventsAdapter(Context context, List<SpecialEvent> specialEvents) {
		super(context, 0, specialEvents);
		mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	final ViewHolder viewHolder;
		
		// A holder is created only for a freshly inflated view; recycled views bring theirs in the
		// tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.special_events_item, parent, false);
            viewHolder= new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(com.google.android.gms.R.id.textTitle);
            viewHolder.subTitle = (TextView) convertView.findViewById(R.id.textSubTitle);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final SpecialEvent item = getItem(position);
		
        // Each view is null-checked, so a layout lacking one of them still binds the rest.
        if (viewHolder.title != null) {
            viewHolder.title.setText(item.getTitle());
        }

        if (viewHolder.subTitle != null) {
        	// An empty subtitle hides the view; visibility is set in both branches because
        	// recycled rows may come in either state.
        	if(!TextUtils.isEmpty(item.getSubTitle())){
        		viewHolder.subTitle.setText(item.getSubTitle());
        		viewHolder.subTitle.setVisibility(View.VISIBLE);
        	}else{
        		viewHolder.subTitle.setVisibility(View.GONE);
        	}
        }
        
        Drawable image = item.getImage(getContext());
        if(viewHolder.image != null && image != null){
			viewHolder.image.setImageDrawable(image);
		}
        
        // Both branches set a background, so a recycled view never carries the highlight to
        // another row.
        if(position == selectedPos){
        	convertView.setBackgroundDrawable(MesseLeipzigApp.getInstance().getListBgPressedDrawable());
        }else{
        	convertView.setBackgroundResource(R.drawable.list_item_bg_normal);
        }
		
		return convertView;
	}
    
    /**
     * Refreshes only when the position actually changes, unlike setSelection, which always
     * refreshes.
     */
    public void setSelectedIndex(int index){
    	if(index != selectedPos){
    		mSelectedIndex = index;
    		selectedPos = index;
        	notifyDataSetChanged();
    	}
    }
	    
    /**
     * Position compared in getView; starts at -1 so no row is highlighted.
     */
    private int selectedPos = NOT_SELECTED;
    	
	public void setSelection(int pos) {
	    selectedPos = pos;
	    notifyDataSetChanged();
	}
	
	class ViewHolder {
		public ImageView image;
		public TextView title;
        public TextView subTitle;
    }
	
}
