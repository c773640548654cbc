/*
 * Shows the subcategories of one product category as a checkbox list split into a "selected" block
 * and a "not selected" block, each under a header with a count. createSections rebuilds the flat
 * mSections list from mCategories, and every notifyDataSetChanged runs it first, so getCount,
 * getItem, getItemViewType and getView all read that list rather than the ArrayAdapter's own
 * items. Tapping a row's checkbox or its layout toggles that subcategory, tells the
 * CategoryChangedListener at once, and schedules a rebuild through UpdateHandler half a second
 * later. changeCategory, selectAll and deselectAll change the data, notify the listener and
 * rebuild immediately.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.widget.ExCheckbox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchProductCategoryAdapter extends ArrayAdapter<ProductCategoryData> implements View.OnClickListener{

	/**
	 * Row is 1 and header is 0 because getItemViewType must return values from 0 to
	 * getViewTypeCount() - 1, and getViewTypeCount returns 2.
	 */
	private final static int VIEW_TYPE_ROW = 1;
	private final static int VIEW_TYPE_HEADER = 0;
	/**
	 * The two layout resource IDs also serve as View tag keys, so a recycled view shows which kind
	 * of holder it carries.
	 */
	private final static int VIEW_LAYOUT_ID = R.layout.search_product_category_row;
	private final static int HEAD_LAYOUT_ID = R.layout.header_row;
	
	/**
	 * Flat display list mixing header sections (category null) with one section per subcategory,
	 * in display order; createSections rebuilds it from scratch.
	 */
	private final List<Section> mSections;
	private final LayoutInflater mLayoutInflater;
	private final UpdateHandler mUpdateHandler;
	private final int mHighlightColor;
	/**
	 * Subcategories of mCategory; createSections sorts this list in place on every rebuild.
	 */
	private List<ProductCategoryData> mCategories;
	private ProductCategoryData mCategory;
	
	/**
	 * These two header sections belong to this instance. Each rebuild resets and
	 * recounts their counts.
	 */
	private final Section SECTION_SELECTED = new Section(R.string.Search_Selected_Category);
	private final Section SECTION_UNSELECTED = new Section(R.string.Search_No_Selected_Category);
	private CategoryChangedListener mCategoryListener;
	
	public interface CategoryChangedListener{
		void onCategoryChanged();
	}
	
	/**
	 * Sections are built here already so getCount is correct before the first notify.
	 */
	public SearchProductCategoryAdapter(Context context, final ProductCategoryData category, int highlightColor) {
		super(context, 0, category.getSubCategories());
		
		mCategory = category;
		mCategories = category.getSubCategories();
		mSections = new ArrayList<Section>();
		mUpdateHandler = new UpdateHandler(this);
		mLayoutInflater = LayoutInflater.from(context);
		mHighlightColor = highlightColor;
		
		createSections();
	}
	
	public boolean areAllItemSelected(){
		// selection state 2: every subcategory is selected
		return mCategory.getSelectionState() == ProductCategoryData.SELECTED_ALL;
	}
	
	/**
	 * Passing the current instance again does nothing; otherwise its subcategories replace the
	 * list and the sections are rebuilt.
	 */
	public void changeCategory(final ProductCategoryData category){
		if(category != mCategory){
			mCategory = category;
			mCategories = category.getSubCategories();
			onCategoryChanged();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Calls deselect on the parent category, then informs the listener and rebuilds so each row
	 * lands under the header matching its new state.
	 */
	public void deselectAll(){
		mCategory.deselect();
		onCategoryChanged();
		notifyDataSetChanged();
	}
	
	public void selectAll(){
		mCategory.select();
		onCategoryChanged();
		notifyDataSetChanged();
	}
	
	/**
	 * Header rows cannot be clicked, so not every item is enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return mSections.size();
	}

	/**
	 * Returns null for header positions, because headers carry no category, and for positions past
	 * the end.
	 */
	@Override
	public ProductCategoryData getItem(int position) {
		if(mSections != null && mSections.size() > position){
			return mSections.get(position).category;
		}
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		return mSections.get(position).category != null ? VIEW_TYPE_ROW : VIEW_TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Section section = mSections.get(position);
		
		// Rows are sections with a category; sections without one are headers.
		return getItemViewType(position) == VIEW_TYPE_ROW ? getRowView(position, convertView, section) : getHeaderView(position, convertView, section);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		if(mSections != null && mSections.size() > position){
			return mSections.get(position).category != null;
		}
		return false;
	}

	/**
	 * The rebuild has to happen before the superclass notifies, so the list view reads the new
	 * count and order.
	 */
	@Override
	public void notifyDataSetChanged() {
		
		createSections();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Handles taps on both the checkbox and its surrounding layout; getRowView registers this
	 * listener on both and tags both with the row's category.
	 */
	@Override
	public void onClick(View v) {
		ExCheckbox checkBox = null; 
		ProductCategoryData data = null;
		if (v instanceof ExCheckbox) {
			checkBox = (ExCheckbox) v;
			data = (ProductCategoryData) v.getTag();
		} else {
			checkBox = (ExCheckbox) v.findViewById(R.id.checkbox);
			data = (ProductCategoryData) v.getTag();
		}

		if (checkBox != null && data != null) {
			// Any partial or full selection is cleared by a tap; only an empty selection becomes
			// selected.
			if (data.getSelectionState() != ProductCategoryData.SELECTED_NONE) {
				data.deselect();
			} else {
				data.select();
			}
			
			onCategoryChanged();
			// The checkbox is updated directly because the rebuild that would redraw it is
			// delayed.
			checkBox.setCheckedStatus(data.getSelectionState());
			// Dropping the pending message first means several taps within 500 ms cause a single
			// rebuild, and the row stays in place until the taps stop.
			mUpdateHandler.removeMessages(0);
			mUpdateHandler.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	public void setCategoryChangedListener(final CategoryChangedListener listener){
		mCategoryListener = listener;
	}
	
	/**
	 * Example with sorted A (none), B (selected), C (none): start [Selected, Unselected]; A is
	 * appended, B is inserted before the Unselected header, C is appended, giving [Selected, B,
	 * Unselected, A, C] with counts 1 and 2. Selected rows thus keep their sorted order under the
	 * first header.
	 */
	private void createSections(){
		mSections.clear();
		SECTION_SELECTED.count = 0;
		SECTION_UNSELECTED.count = 0;
		mSections.add(SECTION_SELECTED);
		mSections.add(SECTION_UNSELECTED);
		Collections.sort(mCategories);
		
		for(final ProductCategoryData category : mCategories){
			final Section section = new Section(category);
			// selection state 0: nothing selected
			if(category.getSelectionState() == ProductCategoryData.SELECTED_NONE){
				mSections.add(section);
				SECTION_UNSELECTED.count++;
			}else{
				int index = mSections.indexOf(SECTION_UNSELECTED);
				mSections.add(index, section);
				SECTION_SELECTED.count++;
			}
		}
		
		// A header with no rows under it is dropped; with no subcategories at all the list ends up
		// empty.
		if(SECTION_SELECTED.count == 0){
			mSections.remove(SECTION_SELECTED);
		}
		if(SECTION_UNSELECTED.count == 0){
			mSections.remove(SECTION_UNSELECTED);
		}
	}
	
	private View getHeaderView(int position, View convertView, Section section) {
		final ViewHolder viewHolder;

		// A view recycled from a row has no header tag, so a fresh header view is inflated instead
		// of casting the wrong holder.
		if (convertView == null || convertView.getTag(HEAD_LAYOUT_ID) == null) {
			convertView = mLayoutInflater.inflate(HEAD_LAYOUT_ID, null);
			viewHolder = new ViewHolder();
			viewHolder.mainText = (TextView) convertView.findViewById(R.id.headerText);
			viewHolder.selectionText = (TextView) convertView.findViewById(R.id.countText);
			// Clearing the row tag keeps getRowView from reusing this view as a row.
			convertView.setTag(VIEW_LAYOUT_ID, null);
			convertView.setTag(HEAD_LAYOUT_ID, viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(HEAD_LAYOUT_ID);
		}
		
		viewHolder.mainText.setText(section.titleResId);
		// Rows in this block out of all subcategories, for example "1/3".
		viewHolder.selectionText.setText(section.count +"/"+mCategories.size());

		return convertView;
	}
	
	private View getRowView(int position, View convertView, Section section){
		final ViewHolder viewHolder;
		
		if (convertView == null || convertView.getTag(VIEW_LAYOUT_ID) == null) {
			convertView = mLayoutInflater.inflate(VIEW_LAYOUT_ID, null);
			viewHolder = new ViewHolder();
			viewHolder.mainText = (TextView) convertView.findViewById(R.id.mainText);
			viewHolder.selectionText = (TextView) convertView.findViewById(R.id.selectionText);
			viewHolder.selectionText.setTextColor(mHighlightColor);
			viewHolder.checkBox = (ExCheckbox) convertView.findViewById(R.id.checkbox);
			// The same adapter listens on the checkbox and on its layout; onClick tells them apart
			// by the view's type.
			viewHolder.checkBox.setOnClickListener(this);
			viewHolder.checkBox.setHighlightColor(mHighlightColor);
			viewHolder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkboxLayout);
			viewHolder.checkBoxLayout.setOnClickListener(this);
			convertView.setTag(VIEW_LAYOUT_ID, viewHolder);
			convertView.setTag(HEAD_LAYOUT_ID, null);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(VIEW_LAYOUT_ID);
		}

		final ProductCategoryData group = section.category;
		// Subcategories without children show no summary; others show the "all" text, the selected
		// names, or the "none" text when that string is empty.
		String count = "";
		if(group.getChildCount() > 0){
			if(group.getSelectionState() == ProductCategoryData.SELECTED_ALL){
				count = getContext().getString(R.string.Search_Criteria_All);
			}else{
				final String selected = group.getSelectedSubCategories();
				count = !TextUtils.isEmpty(selected) ? selected : getContext().getString(R.string.Search_Criteria_None);
			}
		}
		viewHolder.checkBox.setCheckedStatus(group.getSelectionState());
		// Tags are reset on every bind, otherwise a recycled view would toggle the category it
		// showed before.
		viewHolder.checkBox.setTag(group);
		viewHolder.checkBoxLayout.setTag(group);
		viewHolder.mainText.setText(group.getName());
		viewHolder.selectionText.setText(count);
		
		return convertView;
	}
	
	private void onCategoryChanged(){
		if(mCategoryListener != null){
			mCategoryListener.onCategoryChanged();
		}
	}
	
	private static class ViewHolder {
		public TextView selectionText;
		public TextView mainText;
		public ExCheckbox checkBox;
		public LinearLayout checkBoxLayout;
	}

	/**
	 * A header when built with a title resource, a row when built with a category; only headers
	 * use count.
	 */
	private static class Section{
		
		public int titleResId;
		public ProductCategoryData category;
		public int count;
		
		public Section(int titleResId) {
			this.titleResId = titleResId;
		}
		
		public Section(ProductCategoryData category) {
			this.category = category;
		}
	}
	
	/**
	 * Holds the adapter weakly so a pending delayed message does not keep it alive; the
	 * no-argument Handler binds to the Looper of the creating thread, so the adapter has to be
	 * created on a thread that has one, such as the main thread.
	 */
	private static class UpdateHandler extends Handler {
		
		private final WeakReference<SearchProductCategoryAdapter> reference;
		
		public UpdateHandler(SearchProductCategoryAdapter adapter){
			reference = new WeakReference<SearchProductCategoryAdapter>(adapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SearchProductCategoryAdapter adapter = reference.get();
			// The adapter was already collected, so the delayed rebuild is dropped.
			if (adapter == null) {
				return;
			}
			adapter.notifyDataSetChanged();
		}
	}

}
