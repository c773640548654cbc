/*
 * Shows a list of titled entries, each with an optional icon, in a popover anchored to a view.
 * addItem collects entries in mItemList, and preShow, which the base show() runs first, wraps them
 * in PopoverListAdapter only when no adapter has been set, so an adapter passed to setAdapter
 * takes precedence. The id-based lookups search mItemList, and updateList refreshes rows after an
 * item is changed in place.
 */
package com.misalia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;

import java.util.ArrayList;

public class PopoverList extends PopoverWithoutFrame {
	/**
	 * Created by the first addItem call; stays null if only a custom adapter is used, so the
	 * lookup methods return early.
	 */
	private ArrayList<PopoverListItem> mItemList;
	
	private final ListView mList;
	private final LayoutInflater mInflater;
    /**
     * Applied to every row the built-in adapter binds.
     */
    private int mItemTextColor;
	
	public PopoverList(View v) {
		super(v);
		mInflater = LayoutInflater.from(mContext);
		
	    mList = new ListView(v.getContext());
	    mList.setDivider(new ColorDrawable(0xb0b0b0b0));
	    mList.setDividerHeight(1);
	    mList.setBackgroundColor(Color.parseColor("#F5ffffff"));
	    mList.setCacheColorHint(0);
	    mItemTextColor =(v.getContext().getResources().getColor(R.color.listViewTextColorLight));
	    
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Keeps a 150 pixel gap below the list inside the popover root.
	    params.bottomMargin = 150;
		
		setContentView(mList, params);
	}
	 
	/**
	 * Takes a color resource id, not a color value; only rows bound after the call pick up the new
	 * color.
	 */
	private void setItemTextColorId(int id) {
		mItemTextColor = getContext().getResources().getColor(id);
	}
	
	public void setAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}
	
	public ListAdapter getAdapter() {
		return mList.getAdapter();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}
	
	/**
	 * The adapter is built at show time, so items added between construction and show are
	 * included.
	 */
	protected void preShow() {
		if (getAdapter() == null && mItemList != null) {
			setAdapter(new PopoverListAdapter(mContext, mItemList));
		}
		super.preShow();
	}
	
	/**
	 * Duplicate ids are accepted; the lookups below act only on the first match.
	 */
	public void addItem(long itemId, String title, int drawableId) {
		if (mItemList == null)
			mItemList = new ArrayList<PopoverListItem>();
		mItemList.add(new PopoverListItem(title, drawableId, itemId));
	}
	
	/**
	 * Changes the item object only; rows already on screen keep the old icon until rebound, for
	 * example through updateList.
	 */
	public void setItemDrawableId(long itemId, int drawableId) {
		if (mList == null || mItemList == null)
			return;
		for (int i = 0; i < mItemList.size(); i++) {
			if (mItemList.get(i).mItemId == itemId) {
				mItemList.get(i).mDrawableId = drawableId;
				return;
			}
		}
	}
	
	public void setSelection(int position) {
		if (mList != null)
			mList.setSelection(position);
	}
	
	/**
	 * Turns an id into its index in mItemList and scrolls there; this matches adapter positions
	 * only with the built-in adapter. An unknown id does nothing.
	 */
	public void setSelectedItem(int itemId) {
		if (mList == null || mItemList == null)
			return;
		for (int i = 0; i < mItemList.size(); i++) {
			if (mItemList.get(i).mItemId == itemId) {
				mList.setSelection(i);
				return;
			}
		}
	}
	
	/**
	 * Only ArrayAdapter subclasses, such as the built-in adapter, are notified.
	 */
	public void updateList() {
		if (mList != null && mList.getAdapter() instanceof ArrayAdapter<?>)
			((ArrayAdapter<?>)mList.getAdapter()).notifyDataSetChanged();
	}
	
	public class PopoverListAdapter extends ArrayAdapter<PopoverListItem> {

		public PopoverListAdapter(Context context, ArrayList<PopoverListItem> items) {
			// Resource id 0 is passed because returnView inflates its own row layout and never
			// uses a default one.
			super(context, 0, items);
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return returnView(position, convertView, parent);
	    }
		
		@Override
	    public View getDropDownView(int position, View convertView,  ViewGroup parent) {
	        return returnView(position, convertView, parent);
	    }
		
		@Override
		public long getItemId(int position) {
			return this.getItem(position).mItemId;
		}
		
	    public View returnView(int position, View convertView,  ViewGroup parent) {            
			// Reuses the recycled row when one is given; text, color and icon visibility are all
			// set again below, so nothing from its old item shows.
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.popoverlist_item, null);
	        }
			
			PopoverListItem item = this.getItem(position);
			
            TextView text = (TextView)convertView.findViewById(R.id.itemText);
            text.setText(item.mName);
            
            text.setTextColor(mItemTextColor);
            
            ImageView image = (ImageView)convertView.findViewById(R.id.itemImage);
            // A positive id shows the icon; 0 hides it with GONE, so the row has no blank gap.
            if (item.mDrawableId > 0)
            	image.setImageResource(item.mDrawableId);
            
            image.setVisibility((item.mDrawableId > 0) ? View.VISIBLE : View.GONE);
            
            return convertView;
	    }
	}
	
	public class PopoverListItem {
		public String mName;
		public int mDrawableId;
		public long mItemId;
		
		public PopoverListItem(String name, int drawableId, long itemId) {
			mName = name;
			mDrawableId = drawableId;
			mItemId = itemId;
		}
	}
}
