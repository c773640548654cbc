/*
 * Builds and manages a tree of product categories. Each node is parsed from a JSONObject, a
 * streaming JsonReader or a Cursor row and linked to its parent by addSubcategory. Item ids given
 * to addItemId flow up to every ancestor, and removeEmptySubcategories prunes branches whose item
 * count is zero. Each node holds a three-state selection: select and deselect change a whole
 * subtree and then ask the parent to recompute. updateSelectionState compares selected descendants
 * with all descendants and repeats that up to the root. Two comparator families order categories
 * by name or by sort key, each normal or inverse.
 */
package com.misalia.messe.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.JsonReader;

import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategoryData implements Comparable<ProductCategoryData> {
	
	/**
	 * Selection states: no descendant selected, some selected, or this node with all descendants
	 * selected.
	 */
	public static final int SELECTED_NONE = 0x00;
	public static final int SELECTED_PARTIALLY = 0x01;
	public static final int SELECTED_ALL = 0x02;
	
	/**
	 * Ordering key for SortBySort and compareTo. The parsing constructors fall back to the numeric
	 * id when no order is given.
	 */
	private long mSort;
	private String mIdentifier;	
	private String mParentId;
	private String mName;
	/**
	 * Created lazily by getSubCategories, so it can be null or empty on a leaf.
	 */
	private List<ProductCategoryData> mSubcategories;
	/**
	 * Once non-null, its size replaces mItemCount in getItemCount.
	 */
	private ArrayList<Long> mItemIds;
	/**
	 * Used by getItemCount only while mItemIds is null.
	 */
	private int mItemCount;
	private int mProductCount;
	private int mExhibitorCount;
	/**
	 * Back-link set by addSubcategory. Item ids and selection updates travel upward through it.
	 */
	private ProductCategoryData mParent;
	private int mSelectionState;
	private String mCategoryHeader;
	/**
	 * Filled only by setName. Constructors assign mName directly and add no synonym.
	 */
	private final ArrayList<String> mSynonyms = new ArrayList<String>();
	/**
	 * Copied from the hierarchy key with each "->" turned into ">", so "Tools->Saws" becomes
	 * "Tools>Saws".
	 */
	private String mParentPath;
	private int mSubCount;
	private String mLang;
	
	/**
	 * Returns null for null data or for a missing id or name, after printing the trace.
	 */
	public static ProductCategoryData fromJson(JSONObject data, long sort) {
		if (data != null) {
			try {
				return new ProductCategoryData(data, sort);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns null when reading throws IOException or when no id was read.
	 */
	public static ProductCategoryData fromJson(JsonReader json, int sort) {
		ProductCategoryData category = null;
		
		try {
			category = new ProductCategoryData(json, sort);
			if (!category.isValid()) {
				category = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return category;		
	}
		
	/**
	 * Starts fully selected. The (String, String) constructor and both JSONObject constructors
	 * skip this and keep the int default 0, which is SELECTED_NONE.
	 */
	public ProductCategoryData() {
		mSelectionState = SELECTED_ALL;
	}
	
	/**
	 * Expects column 0 as id, 1 as parent id and 2 as name.
	 */
	private ProductCategoryData(Cursor cursor) {
		mIdentifier = cursor.getString(0);
		mParentId = cursor.getString(1);
		mName = cursor.getString(2);
		mSelectionState = SELECTED_ALL;
	}
		
	public ProductCategoryData(String identifier, String name) {
		mIdentifier = identifier;
		mName = name;
	}

	public ProductCategoryData(String identifier, JSONObject data) throws JSONException {
		mIdentifier = identifier;
		mName = JSON.getString(data, "name");
		mParentPath =  JSON.getString(data, "hierarchy").replace("->", ">");
		// optInt gives 0 when product_info_cnt is absent.
		mSubCount = data.optInt("product_info_cnt");
	}

	/**
	 * The id and name are required. parent_id is optional, lang defaults to "eo", and order
	 * defaults to the id, so {"id":12,"name":"X"} gets identifier "12" and sort 12.
	 */
	public ProductCategoryData(JSONObject data, long defaultSort) throws JSONException {
		final long identifier = data.getLong("id");
		mIdentifier = Long.toString(identifier);
		mName = data.getString("name");
		if (data.has("parent_id")) {
			mParentId = Long.toString(data.getLong("parent_id"));
		}
		mLang = data.optString("lang", "eo");
		mSort = data.optLong("order", identifier);
	}
	
	public ProductCategoryData(JsonReader json, int defSort) throws IOException {
		this();
		// -1 marks an unset order, so a missing or negative order falls back to the id: no order
		// and id 7 gives sort 7.
		mSort = -1;
		long identifier = 0;
		
		json.beginObject();   
		try {
			while (json.hasNext()) {
				String name = json.nextName();
				if (name.equals("id")) {
					identifier = json.nextLong();
					mIdentifier = Long.toString(identifier);
				} else if (name.equals("name")) {
					mName =  json.nextString();
				} else if (name.equals("parent_id")) {
					mParentId = Long.toString(json.nextLong());
				} else if (name.equals("lang")) {
					mLang =  json.nextString();
				} else if (name.equals("order")) {
					mSort = json.nextLong();
				} else {
					// Unknown keys are skipped, which keeps the reader aligned for the next name.
					json.skipValue();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Without an explicit order, sort by identifier
		if (mSort < 0) {
			mSort = identifier;
		}
		// endObject runs even after a caught read error, and it may then throw to the caller.
		json.endObject();
	}
	
	/**
	 * Adds to every ancestor through the recursive call, so a parent's count covers all its
	 * descendants' items. A null or duplicate id is not stored here but is still passed upward,
	 * and each ancestor filters it again.
	 */
	public void addItemId(Long id) {
		if (mItemIds == null) {
			mItemIds = new ArrayList<Long>();
		}
		if (id != null && !mItemIds.contains(id)) {
			mItemIds.add(id);
		}
		if (mParent != null) {
			mParent.addItemId(id);
		}
	}

	/**
	 * Unlike addItemId, it neither removes duplicates nor propagates to the parent.
	 */
	public void addItemIds(List<Long> ids) {
		if (mItemIds == null) {
			mItemIds = new ArrayList<Long>();
		}
		if (ids != null) {
			mItemIds.addAll(ids);
		}
	}

	/**
	 * Consumes the cursor to its end. A row attaches under whichever node in this tree matches its
	 * parent id, so parents must appear before their children. A row whose parent is not yet
	 * present is dropped, and a null parent id attaches directly to this root.
	 */
	public void addSubcategories(Cursor cursor) {
		while (cursor.moveToNext()) {
			ProductCategoryData category = new ProductCategoryData(cursor);
			ProductCategoryData parent = findParent(category.getParentId());
			if (parent != null) {
				parent.addSubcategory(category);
			}
		}
	}

	/**
	 * Does not detach the category from any earlier parent.
	 */
	public void addSubcategory(ProductCategoryData category) {
		getSubCategories().add(category);
		category.mParent = this;
	}
	
	@Override
	public int compareTo(ProductCategoryData another) {
		return SortBySort.DEFAULT.compare(this, another);
	}
	
	public void deselect() {
		deselect(true);
	}
	
	public String getCategoryHeader() {
		return mCategoryHeader;
	}

	/**
	 * Counts all descendants but not this node: two children, one holding three more, gives 2 + 3
	 * = 5.
	 */
	public int getChildCount() {		
		if (!hasSubCategories()) {
			return 0;
		}
		int count = getSubCategories().size();
		for (ProductCategoryData category : getSubCategories()) {
			count += category.getChildCount();
		}
		return count;
	}

	/**
	 * Returns -1 with no list or no match. indexOf relies on equals, which this class does not
	 * override, so the match is by reference.
	 */
	public int getChildPosition(ProductCategoryData childCategory) {
		int position = -1;
		if (mSubcategories != null) {
			position =  mSubcategories.indexOf(childCategory);
		}
		return position; 
	}

	public int getExhibitorCount() {
		return mExhibitorCount;
	}

	public String getIdentifier() {
		return mIdentifier;
	}
	
	public int getItemCount() {
		if (mItemIds != null) {
			return mItemIds.size();
		} 
		return mItemCount;
	}

	public List<Long> getItemIds() {
		return mItemIds;
	}
	
	public String getLang() {
		return mLang;
	}
	
	public String getName() {
		return mName;
	}
	
	public ProductCategoryData getParent() {
		return mParent;
	}
	
	public String getParentId() {
		return mParentId;
	}
	
	public String getParentPath() {
		return mParentPath;
	}
	
	public int getProductCount() {
		return mProductCount;
	}
	
	/**
	 * Only direct children, with partial and full selections both included.
	 */
	public List<ProductCategoryData> getSelectedCategories() {
		final List<ProductCategoryData> result = new ArrayList<ProductCategoryData>();
		if (hasSubCategories()) {
			for (ProductCategoryData category : getSubCategories()) {
				if (category.getSelectionState() != SELECTED_NONE) {
					result.add(category);
				}
			}
		} 
		
		return result;
	}
	
	/**
	 * Counts selected descendants. A fully selected node counts every descendant. Otherwise a
	 * fully selected child adds itself plus its descendants, and any other child recurses. For
	 * example, child A (ALL, 2 sub-items) plus an unselected leaf B gives 3 + 0 = 3.
	 */
	public int getSelectedCount() {
		int result = 0;
		if (hasSubCategories()) {
			if (getSelectionState() == SELECTED_ALL) {
				result = getChildCount();
			} else {
				for (ProductCategoryData category : getSubCategories()) {
					if (category.getSelectionState() == SELECTED_ALL) {
						result += category.getChildCount() + 1;
					} else {
						result += category.getSelectedCount();
					}
				}
			}
		}
		return result;
	}
	
	public int getSelectionState() {
		return mSelectionState;
	}
	
	public long getSort() {
		return mSort;
	}

	/**
	 * Always non-null after this call, though hasSubCategories stays false while the list is
	 * empty.
	 */
	public List<ProductCategoryData> getSubCategories() {
		if (mSubcategories == null) {
			mSubcategories = new ArrayList<ProductCategoryData>();
		}
		return mSubcategories;
	}
	
	public int getSubCount() {
		return mSubCount;
	}
	
	public ArrayList<String> getSynonyms() {
		return mSynonyms;
	}
	
	public boolean hasSubCategories() {
		return mSubcategories != null && mSubcategories.size() > 0;
	}
	
	/**
	 * Children are pruned before their own count is checked. The count comes from getItemCount,
	 * and this node itself is never removed.
	 */
	public void removeEmptySubcategories() {
		if (mSubcategories != null) {
			final Iterator<ProductCategoryData> iter = mSubcategories.iterator();
			while (iter.hasNext()) {
				final ProductCategoryData subcategory = iter.next();
				subcategory.removeEmptySubcategories();
				if (subcategory.getItemCount() == 0) {
					iter.remove();
				}
			}
		}
	}
	
	public void select() {
		select(true);
	}
		
	public void setCategoryHeader(String categoryHeader) {
		mCategoryHeader = categoryHeader;
	}
	
	public void setExhibitorCount(int count) {
		mExhibitorCount = count;
	}
	
	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}
	
	public void setItemCount(int count) {
		mItemCount = count;
	}
	
	public void setName(String name) {
		mName = name;
		// Each call with special characters appends another normalized synonym; the list is never
		// cleared.
		if (Utils.containsSpecialChar(name)) {
			mSynonyms.add(Utils.normalizeString(name));
		}
	}
	
	public void setParent(ProductCategoryData parent) {
		mParent = parent;
	}
	
	public void setParentId(String parentId) {
		mParentId = parentId;
	}
	
	public void setParentPath(String parentPath) {
		mParentPath = parentPath;
	}	
	
	public void setProductCount(int count) {
		mProductCount = count;
	}
	
	public void setSort(long sort) {
		mSort = sort;
	}
	
	public void setSubCount(int subCount) {
		mSubCount = subCount;
	}
	
	@Override
	public String toString() {
		// For example 12="Saws".
		return String.format("%s=\"%s\"", getIdentifier(), getName());
	}
	
	/**
	 * PARTIALLY is set before counting, so getSelectedCount sums the children instead of returning
	 * the full child count for a stale ALL. For example, 5 descendants: 5 selected gives ALL, 0
	 * gives NONE, 3 stays PARTIALLY. Leaves keep their own state.
	 */
	public void updateSelectionState() {
		if (hasSubCategories()) {
			mSelectionState = SELECTED_PARTIALLY;
			int selectedCount = getSelectedCount();
			if (selectedCount == 0) {
				mSelectionState = SELECTED_NONE;
			} else if (selectedCount == getChildCount()) {
				mSelectionState = SELECTED_ALL;
			}
			if (mParent != null) {
				mParent.updateSelectionState();
			}
		}
	}
	
	/**
	 * Children are cleared with updateParent false, so the parent chain is recomputed once from
	 * the top node instead of once per child.
	 */
	private void deselect(boolean updateParent) {
		if (hasSubCategories()) {
			for (ProductCategoryData category : getSubCategories()) {
				category.deselect(false);
			}
		}
		mSelectionState = SELECTED_NONE;
		if (updateParent && mParent != null) {
			mParent.updateSelectionState();
		}
	}
	
	/**
	 * Depth-first search that also matches this node on a null id. Visiting a node creates its
	 * empty subcategory list through getSubCategories.
	 */
	private ProductCategoryData findParent(String parentId) {
		if (parentId == null || parentId.equals(getIdentifier())) {
			return this;
		}
			
		List<ProductCategoryData> categories = getSubCategories();
		for (int n = 0; n < categories.size(); n++) {
			ProductCategoryData parent = categories.get(n).findParent(parentId);
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}
	
	private boolean isValid() {
		return !TextUtils.isEmpty(mIdentifier);
	}
	
	/**
	 * Mirrors deselect: the subtree is set quietly and then the parent chain is updated once.
	 */
	private void select(boolean updateParent) {
		if (hasSubCategories()) {
			for (ProductCategoryData category : getSubCategories()) {
				category.select(false);
			}
		}
		mSelectionState = SELECTED_ALL;
		if (updateParent && mParent != null) {
			mParent.updateSelectionState();
		}
	}
	
	/**
	 * Joins at most four non-empty names of selected direct children, such as "A, B, C, D" when
	 * five are selected. Empty names are skipped without counting, and null is returned if no name
	 * qualifies.
	 */
	public String getSelectedSubCategories() {
		// Selected subcategories
		String categoriesText = null;
		List<ProductCategoryData> selectedCategories = getSelectedCategories();
		if (selectedCategories == null) {
			return categoriesText;
		}
		int count = 0;
		for (ProductCategoryData category : selectedCategories) {
			if (!TextUtils.isEmpty(category.getName())) {
				if (categoriesText == null) {
					categoriesText = category.getName();
				} else {
					categoriesText += ", " + category.getName();
				}

				// At most 4 category names are listed
				if (++count == 4) {
					break;
				}
			}
		}
		return categoriesText;
	}
	
	/**
	 * Nulls sort first. The inverse instances negate the result, so there nulls sort last.
	 */
	public static class SortByName implements Comparator<ProductCategoryData> {
		public final static SortByName DEFAULT = new SortByName(false);
		public final static SortByName INVERSE = new SortByName(true);
		private final boolean inverse;
		
		private SortByName(boolean inverse) {
			this.inverse = inverse;
		}
		
		@Override
		public int compare(ProductCategoryData lhs, ProductCategoryData rhs) {
			int result = 0;
			if (lhs == rhs) {
				result = 0;
			} else if (lhs == null) {
				result = -1;
			} else if (rhs == null) {
				result = 1;
			} else {
				result = Utils.compareTextTo(lhs.mName, rhs.mName);
			}
			return inverse ? -result : result;
		}		
	}
		
	/**
	 * Same null handling as SortByName, but orders by mSort.
	 */
	public static class SortBySort implements Comparator<ProductCategoryData> {
		public final static SortBySort DEFAULT = new SortBySort(false);
		public final static SortBySort INVERSE = new SortBySort(true);
	
		private final boolean inverse;
		
		private SortBySort(boolean inverse) {
			this.inverse = inverse;
		}
		
		@Override
		public int compare(ProductCategoryData lhs, ProductCategoryData rhs) {
			int result = 0;
			if (lhs == rhs) {
				result = 0;
			} else if (lhs == null) {
				result = -1;
			} else if (rhs == null) {
				result = 1;
			} else {
				result = LongCompare(lhs.mSort, rhs.mSort);
			}
			return inverse ? -result : result;
		}		
	}
	
	/**
	 * Uses comparisons instead of subtraction, so far-apart values such as Long.MIN_VALUE and
	 * Long.MAX_VALUE still order correctly.
	 */
	public static int LongCompare(long lhs, long rhs) {
	    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}
}
