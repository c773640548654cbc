/*
 * Base ArrayAdapter for a sticky-header grid: items are grouped into sections by a caption that
 * the subclass computes from each item and the active mGroupBy. Every notifyDataSetChanged clears
 * and rebuilds the section captions and the section-to-first-position map in one pass over mItems,
 * opening a new section when the caption changes, ignoring case. getSectionForPosition turns a
 * grid position into a section index that the grid uses as header ID and the header view uses to
 * pick its title. Subclasses provide getCaption and setViewTag and bind the item cells.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class SectionTabletAdapter<T> extends ArrayAdapter<T> implements StickyGridHeadersSimpleAdapter, SectionIndexer {

	public static final int GROUP_BY_NONE = 0;
	protected final static int HEAD_LAYOUT_ID = R.layout.header_row;
	
	/**
	 * Section index to first item position, with keys added in ascending order from 0.
	 */
	private final SparseIntArray mSectionToPosition;
	private final List<String> mSections;
	protected final LayoutInflater mLayoutInflater;
	private String[] mCaptions;
	private List<T> mItems;
	private int mGroupBy;
	
	public SectionTabletAdapter(final Context context, final List<T> items){
		super(context, 0, items);
		mSectionToPosition = new SparseIntArray();
		mSections = new ArrayList<String>();
		mLayoutInflater = LayoutInflater.from(context);
		mItems = items;
	}
	
	private void createSections(){
		mSectionToPosition.clear();
		mSections.clear();
		int sectionIndex = -1;
		String previousCaption = null;
		mCaptions = null;
		
		// No grouping leaves both collections empty, so all positions map to section 0 and headers
		// come out blank.
		if(mItems == null || mGroupBy == GROUP_BY_NONE){
			return;
		}
		int position = 0;
		for(final T item : mItems){
			final String caption = getCaption(item, mGroupBy);
			// Only consecutive matching captions are merged, so the items must be sorted by the
			// grouping; captions X, Y, X give three sections.
			if(!caption.equalsIgnoreCase(previousCaption)){
				mSections.add(caption);
				mSectionToPosition.put(++sectionIndex, position);
				previousCaption = caption;
			}
			position++;
		}
	}
	
	protected abstract String getCaption(final T item, int groupBy);
	protected abstract void setViewTag(View v, Object tag);
	
	protected void setHeadTag(View v, Object tag){
		v.setTag(HEAD_LAYOUT_ID , tag);
	}
	
	public void setGroupBy(int groupBy){
		mGroupBy = groupBy;
	}
	
	public int getGroupBy(){
		return mGroupBy;
	}
	
	public void swapItems(List<T> items){
		mItems = items;
	}
	
	/**
	 * Plain sort drops grouping, so the next rebuild yields no sections.
	 */
	@Override
	public void sort(Comparator<? super T> comparator) {
		mGroupBy = GROUP_BY_NONE;
		super.sort(comparator);
	}
	
	/**
	 * Stores the grouping first so the rebuild after sorting uses it.
	 */
	public void sort(Comparator<? super T> comparator, int groupBy) {
		mGroupBy = groupBy;
		super.sort(comparator);
	}
	
	@Override
	public void notifyDataSetChanged() {
		createSections();
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder;

		if (convertView == null || convertView.getTag(HEAD_LAYOUT_ID ) == null) {
			convertView = mLayoutInflater.inflate(HEAD_LAYOUT_ID , null);
			viewHolder = new ViewHolder();
			viewHolder.mainText = (TextView) convertView.findViewById(R.id.headerText);
			viewHolder.selectionText = (TextView) convertView.findViewById(R.id.countText);
			viewHolder.selectionText.setVisibility(View.GONE);
			setViewTag(convertView, null);
			setHeadTag(convertView, viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(HEAD_LAYOUT_ID );
		}

		final int section = getSectionForPosition(position);
		if(section < mSections.size()){
			final String title = mSections.get(section);
			viewHolder.mainText.setText(title);
		} else {
			viewHolder.mainText.setText("");
		}
		
		// A header without a title is replaced by an empty View.
		final String title = viewHolder.mainText.getText().toString();
		if (title.equals(""))
			return new View(parent.getContext());
		return convertView;
	}
	
	@Override
	public int getPositionForSection(int section) {
		
		// SparseIntArray returns 0 for a missing section index.
		return mSectionToPosition.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {

		// Walks the first positions in order. With starts 0, 5: position 3 meets 5 > 3 and gets
		// section 0; position 7 finds no larger start and gets the last section, 1.
		final int array_size = mSectionToPosition.size();
		if (array_size == 0 || position < 0) {
			return 0;
		}
		
		int index = array_size - 1;
		for(int i=0; i<array_size; i++){
			
			final int value = mSectionToPosition.valueAt(i);
			if(value == position){
				index = i;
				break;
			}else if(value > position){
				index = i - 1;
				break;
			}
		}
		
		return mSectionToPosition.keyAt(index);
	}

	@Override
	public Object[] getSections() {
		if (mCaptions == null) {
			mCaptions = mSections.toArray(new String[mSections.size()]);
		}
		return mCaptions;
	}

	/**
	 * The section index doubles as header ID, so every cell of one section shares a header.
	 */
	@Override
	public long getHeaderId(int position) {
		return getSectionForPosition(position);
	}
	
	private static class ViewHolder {
		TextView selectionText;
		TextView mainText;
		
		
	}
}
