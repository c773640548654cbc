/*
 * Holds the state of one search (type, text, dates, product category selection, hall, event
 * location and contact, feature filter) together with the results that search produced. Setters
 * for text, type, hall, feature and category selection call sendCriteriaChangedNotification when
 * the value changes. That call drops the cached exhibitor, category, product and contact results
 * and tells the registered listener, unless notifications are switched off. The remaining setters
 * only store their value. resetCriteria restores the defaults, including localized "all" labels
 * read through the application context, and the constructor runs it once.
 */
package com.misalia.messe.model;

import android.content.Context;
import android.text.TextUtils;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class SearchCriteria implements Serializable {

	/**
	 * Values for searchType; resetCriteria sets TYPE_EXHIBITOR.
	 */
	public static final int TYPE_EXHIBITOR = 0;
	public static final int TYPE_PRODUCTS = 1;
	public static final int TYPE_EVENTS = 2;
	
	private int searchType;
	private String searchText;
	private Date searchDate, searchDate2;
	private ProductCategoryData productCategory;
	private String eventIdentifier, hallID, hallDisplay, eventLocationDisplay,
			eventContactDisplay, moreFeaturesID, moreFeaturesDisplay;
	private Long authorIdentifier, exhibitorIdentifier, mainExhibitorIdentifier;

	/**
	 * Starts empty and is not touched by resetCriteria, so it keeps its value across resets.
	 */
	private String searchDateString ="";
	
	/**
	 * Live set of selected category ids, returned as is by getProductCategoryIds.
	 * addProductCategoryIds and setExhibitorFilters add to it; resetCriteria and
	 * setSelectedCategories clear it.
	 */
	private final Set<String> productCategoryId = new HashSet<String>();

	/**
	 * When true, sendCriteriaChangedNotification still clears the cached results but skips the
	 * listener call.
	 */
	private boolean ignoreNotification;
	/**
	 * Set only through the two-argument setHallID; cleared by resetCriteria and resetFilterByHall.
	 */
	private boolean alreadyFilteredByHall =false;

	/**
	 * Cached results, filled by their setters and set to null on every change notification.
	 */
	private List<ExhibitorMainData> resultExhibitors;
	private List<ProductCategoryData> resultProductCategories;
	private List<ProductInfoData> resultProducts;
	private List<EventData> eventsResult;

	
	public void setEventsResult(List<EventData> eventsResult) {
		this.eventsResult = eventsResult;
	}
	
	public List<EventData> getEventsResult() {
		return eventsResult;
	}

	private List<EventContactData> resultContacts;

	private OnSearchCriteriaChangeListener mOnSearchCriteriaChangeListener;
	/**
	 * Cleared on reset; their setters replace the set instance rather than its contents.
	 */
	private HashSet<String> eventLocations = new HashSet<String>();
	private HashSet<String> eventContacts = new HashSet<String>();
	private LinkedHashMap<FilterItem,ArrayList<FilterItem>> mEventFilters;
	private ArrayList<FilterItem> mActiveEventFilter;
	private ArrayList<FilterItem> mActiveExhibitorFilter;

	/**
	 * The application instance, used here only to read localized label strings.
	 */
	private final Context mContext;

	/**
	 * Ignores hall filters, so a hall whose key equals a category id does not count as a category
	 * match. The only caller passes non-empty keys, so key is never null here.
	 */
	private static boolean isCategoryFilterKey(List<FilterItem> filters, String key) {
		for (FilterItem filter : filters) {
			if (!filter.isHall() && key.equals(filter.getKey())) {
				return true;
			}
		}
		return false;
	}
	
	public static interface OnSearchCriteriaChangeListener {
		public void onSearchCriteriaChanged();
	}

	/**
	 * The context must be assigned before resetCriteria, which reads strings from it. No listener
	 * is registered yet, so the reset fires no callback.
	 */
	public SearchCriteria() {
		mContext = MesseLeipzigApp.getInstance();
		resetCriteria();
	}

	/**
	 * Walks the selection tree and adds an id only for fully selected categories, descending into
	 * partly selected ones. Example: children A (SELECTED_ALL) and B (partial, with child B1
	 * SELECTED_ALL) give ids A and B1. Ids accumulate, and duplicates merge in the set.
	 */
	public void addProductCategoryIds(ProductCategoryData productCategory) {
		if(productCategory == null) {
			return;
		}

		List<ProductCategoryData> selectedCategories = productCategory.getSelectedCategories();
		
		// fully selected categories are added as a whole, others are searched recursively
		for(ProductCategoryData currentCategory : selectedCategories) {
			if(currentCategory.getSelectionState() == ProductCategoryData.SELECTED_ALL) {
				productCategoryId.add(currentCategory.getIdentifier());
			} else {
				addProductCategoryIds(currentCategory);
			}
		}
	}
	
	/**
	 * Acts only when filters are given and the current category has subcategories. It does not
	 * clear productCategoryIds first. Each hall item sets the hall. Each category item runs a full
	 * pass over the subcategories: a sub whose non-empty id matches no category filter is
	 * deselected, and every other sub has its id added. Example: subs X and Y with filters
	 * [category X, hall H] deselect Y, add X and select hall H.
	 */
	public void setExhibitorFilters(ArrayList<FilterItem> activeFilters) {
		if (activeFilters != null && !activeFilters.isEmpty()) {
			ProductCategoryData productCategory = getProductCategory();
			if (productCategory != null && productCategory.getSubCategories() != null && !productCategory.getSubCategories().isEmpty()) {
				for (FilterItem item : activeFilters) {
					if (item.isHall()) {
						// setHallID may already notify the listener here, before the display name
						// below is stored.
						setHallID(item.getKey());
						setHallDisplay(item.getName());
					} else {
						for (ProductCategoryData sub : productCategory.getSubCategories()) {
							if (!TextUtils.isEmpty(sub.getIdentifier()) && !isCategoryFilterKey(activeFilters, sub.getIdentifier())) {
								sub.deselect();
							} else {
								getProductCategoryIds().add(sub.getIdentifier());
							}
						}
					}
				}
				// Stores the same object back without sending a notification.
				setProductCategory(productCategory);
			}
		}
	}
	
	public Long getAuthorItentifier() {
		return authorIdentifier;
	}
	
	public String getEventContactDisplay() {
		return eventContactDisplay;
	}
	
	public HashSet<String> getEventContacts() {
		return eventContacts;
	}
	
	/**
	 * Collects contacts of the given type from all events, keyed by display name. The first
	 * contact seen for a name wins, and contacts with empty names are skipped. Map order follows
	 * event order. A null list gives an empty map.
	 */
	public static LinkedHashMap<String, EventContactData> getEventContactsFromEvents(List<EventData> events, int type) {
		final LinkedHashMap<String, EventContactData> data = new LinkedHashMap<String, EventContactData>();
		
		if(events != null) {
			for(EventData currentEvent : events) {
				for(EventContactData currentContact : currentEvent.getEventContacts()){
					if(type == currentContact.getType()) {
						final String name =currentContact.getDisplayName(); 
						if(!TextUtils.isEmpty(name) && !data.containsKey(name)) {
							data.put(name, currentContact);
						}
					}
				}
			}
		}
		
		return data;
	}

	public String getEventIdentifier() {
		return eventIdentifier;
	}

	public String getEventLocationDisplay() {
		return eventLocationDisplay;
	}

	public HashSet<String> getEventLocations() {
		return eventLocations;
	}

	public Long getExhibitorIdentifier() {
		return exhibitorIdentifier;
	}

	public String getHallDisplay() {
		return hallDisplay;
	}

	public String getHallID() {
		return hallID;
	}
	
	public boolean isAlreadyFilteredByHall() {
		return alreadyFilteredByHall;
	}
	
	public Long getMainExhibitorIdentifier() {
		return mainExhibitorIdentifier;
	}

	public String getMoreFeaturesDisplay() {
		return moreFeaturesDisplay;
	}

	public String getMoreFeaturesID() {
		return moreFeaturesID;
	}

	public OnSearchCriteriaChangeListener getOnSearchCriteriaChangeListener() {
		return mOnSearchCriteriaChangeListener;
	}

	public ProductCategoryData getProductCategory() {
		return productCategory;
	}

	/**
	 * A null or fully selected category gives the "all" label, no selection gives "none", and a
	 * missing or empty selected list gives "". Otherwise up to four names are joined with ", ".
	 */
	public String getProductCategoryDisplay() {
		String result = "";
		
		if(getProductCategory() == null || getProductCategory().getSelectionState() == ProductCategoryData.SELECTED_ALL) {
			return mContext.getString(R.string.Search_Criteria_All);
		} else if(getProductCategory().getSelectionState() == ProductCategoryData.SELECTED_NONE) {
			return mContext.getString(R.string.Search_Criteria_None);
		} else if(getProductCategory().getSelectedCategories() == null ||
				getProductCategory().getSelectedCategories().size() <= 0) {
			return result;
		}
		
		// list at most the first four selected categories
		int counter = 0;
		for(ProductCategoryData currentProductCategory : getProductCategory().getSelectedCategories()) {
			final String currentName = currentProductCategory.getName();
			if(!TextUtils.isEmpty(currentName)) {
				if(result.length() == 0) {
					result+= currentName;
				} else {
					result+= ", " + currentName;
				}
			}
			// Unnamed categories still use up one of the four slots. Example: [A, "", B, C, D]
			// yields "A, B, C".
			counter++;
			if(counter == 4) {
				break;
			}
		}
		
		return result;
	}

	public Set<String> getProductCategoryIds() {
		return productCategoryId;
	}

	public List<ExhibitorMainData> getResultExhibitors() {
		return resultExhibitors;
	}

	public List<ProductCategoryData> getResultProductCategories() {
		return resultProductCategories;
	}

	public List<ProductInfoData> getResultProducts() {
		return resultProducts;
	}

	public List<EventContactData> getResultContacts() {
		return resultContacts;
	}

	public Date getSearchDate() {
		return searchDate;
	}
	public Date getSearchDate2() {
		return searchDate2;
	}

	public String getSearchText() {
		return searchText;
	}

	public int getSearchType() {
		return searchType;
	}

	public boolean isIgnoreNotification() {
		return ignoreNotification;
	}

	/**
	 * searchDateString, exhibitor ids, event filters, eventsResult, ignoreNotification and the
	 * listener are left as they are. Exactly one notification is sent at the end.
	 */
	public void resetCriteria() {
		searchType = TYPE_EXHIBITOR;
		searchText = null;
		searchDate = null;
		searchDate2 = null;
		eventIdentifier = null;
		authorIdentifier = null;
		productCategory = null;
		productCategoryId.clear();
		
		alreadyFilteredByHall = false;
		hallID = null;
		hallDisplay = mContext.getString(R.string.Search_Criteria_All);
		
		eventLocations.clear();
		eventLocationDisplay  =  mContext.getString(R.string.Search_Criteria_All);
		
		eventContacts.clear();
		eventContactDisplay =  mContext.getString(R.string.Search_Criteria_All);
		
		moreFeaturesID = null;
		moreFeaturesDisplay =  mContext.getString(R.string.Search_Criteria_All);

		sendCriteriaChangedNotification();
	}

	/**
	 * The cached results are cleared even when notifications are ignored.
	 */
	public void sendCriteriaChangedNotification() {
		resultExhibitors = null;
		resultProductCategories = null;
		resultProducts = null;
		resultContacts = null;

		if (!ignoreNotification && mOnSearchCriteriaChangeListener != null) {
			mOnSearchCriteriaChangeListener.onSearchCriteriaChanged();
		}
	}

	public void setAuthorIdentifier(long authorIdentifier) {
		this.authorIdentifier = authorIdentifier;
	}

	public void setEventContactDisplay(String eventContactDisplay) {
		this.eventContactDisplay = eventContactDisplay;
	}

	public void setEventContacts(HashSet<String> eventContacts) {
		this.eventContacts = eventContacts;
	}

	public void setEventIdentifier(String eventIdentifier) {
		this.eventIdentifier = eventIdentifier;
	}

	public void setEventLocationDisplay(String eventLocationDisplay) {
		this.eventLocationDisplay = eventLocationDisplay;
	}

	public void setEventLocations(HashSet<String> eventLocations) {
		this.eventLocations = eventLocations;
	}

	public void setExhibitorIdentifier(long exhibitorIdentifier) {
		this.exhibitorIdentifier = exhibitorIdentifier;
	}

	public void setHallDisplay(String hallDisplay) {
		this.hallDisplay = hallDisplay;
	}

	/**
	 * The flag is stored before setHallID runs, so a listener called from it already sees the new
	 * flag.
	 */
	public void setHallID(String hallID, boolean alreadyFilteredByHall) {
		this.alreadyFilteredByHall =alreadyFilteredByHall;
		setHallID( hallID);
	}
	
	/**
	 * The same non-null id returns without notifying. Null always proceeds and restores the "all"
	 * label. A new non-null id leaves hallDisplay unchanged, so callers set the display
	 * separately.
	 */
	public void setHallID(String hallID) {
		if (hallID != null && hallID.equals(this.hallID)) {
			return;
		}
		this.hallID = hallID;

		if (this.hallID == null) {
			hallDisplay = mContext.getString(R.string.Search_Criteria_All);
		}
		sendCriteriaChangedNotification();
	}
	
	/**
	 * The flag is cleared after setHallID has notified, so that listener call still sees the old
	 * flag.
	 */
	public void resetFilterByHall()
	{
		setHallID(null);
		alreadyFilteredByHall =false;
	}

	public void setIgnoreNotification(boolean ignoreNotification) {
		this.ignoreNotification = ignoreNotification;
	}

	public void setMainExhibitorIdentifier(Long mainExhibitorIdentifier) {
		this.mainExhibitorIdentifier = mainExhibitorIdentifier;
	}

	public void setMoreFeaturesDisplay(String moreFeaturesDisplay) {
		this.moreFeaturesDisplay = moreFeaturesDisplay;
	}

	/**
	 * Follows the same rules as setHallID: an equal non-null id is ignored, and null resets the
	 * display to "all".
	 */
	public void setMoreFeaturesID(String moreFeaturesID) {
		if (moreFeaturesID != null
				&& moreFeaturesID.equals(this.moreFeaturesID)) {
			return;
		}

		this.moreFeaturesID = moreFeaturesID;
		if (this.moreFeaturesID == null) {
			moreFeaturesDisplay =  mContext.getString(R.string.Search_Criteria_All);
		}
		sendCriteriaChangedNotification();
	}

	public void setOnSearchCriteriaChangeListener(
			OnSearchCriteriaChangeListener onSearchCriteriaChangeListener) {
		this.mOnSearchCriteriaChangeListener = onSearchCriteriaChangeListener;
	}

	public void setProductCategory(ProductCategoryData productCategory) {
		this.productCategory = productCategory;
	}

	public void setResultExhibitors(List<ExhibitorMainData> resultExhibitors) {
		this.resultExhibitors = resultExhibitors;
	}

	public void setResultProductCategories(List<ProductCategoryData> resultProductCategories) {
		this.resultProductCategories = resultProductCategories;
	}

	public void setResultProducts(List<ProductInfoData> resultProducts) {
		this.resultProducts = resultProducts;
	}

	public void setResultContacts(List<EventContactData> resultContacts) {
		this.resultContacts = resultContacts;
	}
	
	public void setSearchDate(Date searchDate) {
		this.searchDate = searchDate;
	}
	public void setSearchDate2(Date searchDate) {
		this.searchDate2 = searchDate;
	}
	
	public void setSearchDateString(String searchDateString)
	{
		this.searchDateString =searchDateString;
	}
	
	public String getSearchDateString()
	{
		return searchDateString;
	}
	
	
	/**
	 * Returns early only when the current text is non-null and equal to the new one. Setting null
	 * while the text is already null still notifies.
	 */
	public void setSearchText(String searchText) {
		if (this.searchText != null && this.searchText.equals(searchText)) {
			return;
		}
		this.searchText = searchText;
		sendCriteriaChangedNotification();
	}

	/**
	 * No range check; any int is stored and notified.
	 */
	public void setSearchType(int searchType) {
		if (this.searchType == searchType) {
			return;
		}
		this.searchType = searchType;
		sendCriteriaChangedNotification();
	}

	/**
	 * Unlike setProductCategory, this rebuilds the id set from scratch and notifies.
	 */
	public void setSelectedCategories(ProductCategoryData productCategory) {
		this.productCategory = productCategory;
		productCategoryId.clear();

		addProductCategoryIds(productCategory);
		sendCriteriaChangedNotification();
	}

	public void setEventFilters(LinkedHashMap<FilterItem,ArrayList<FilterItem>> filterMap) {
		this.mEventFilters = filterMap;
	}
	
	public LinkedHashMap<FilterItem,ArrayList<FilterItem>>  getEventFilters() {
		return this.mEventFilters;
	}
	
	public void setActiveEventFilters(ArrayList<FilterItem>  activeEventFilter) {
		this.mActiveEventFilter = activeEventFilter;
	}

	/**
	 * Created lazily on first access and returned live, so changes the caller makes stick.
	 */
	public ArrayList<FilterItem> getActiveEventFilter() {
		if(this.mActiveEventFilter == null) {
			this.mActiveEventFilter = new ArrayList<FilterItem>();
		}
		return this.mActiveEventFilter;
	}
	
	/**
	 * Builds a new list on each call. Selected categories come first, but only when the selection
	 * is not SELECTED_ALL. The hall is appended last, and only when both its id and its display
	 * are non-empty. Example: categories A and B plus hall H give [A, B, H(hall)].
	 */
	public ArrayList<FilterItem> getActiveExhibitorFilter() {
		ArrayList<FilterItem> activeExhibitorFilter = new ArrayList<FilterItem>();
		if (getProductCategory() != null && getProductCategory().getSelectionState() != ProductCategoryData.SELECTED_ALL) {
			List<ProductCategoryData> selectedCategories = getProductCategory().getSelectedCategories();	
			if (selectedCategories != null && !selectedCategories.isEmpty()) {
				for (ProductCategoryData item: selectedCategories) {
					activeExhibitorFilter.add(new ExhibitorFilterItem(item.getIdentifier(), item.getName(), false));
				}
			}
		}
		if (! TextUtils.isEmpty(getHallDisplay()) && !TextUtils.isEmpty(getHallID())) {
			activeExhibitorFilter.add(new ExhibitorFilterItem(getHallID(), getHallDisplay(), true));
		}
		
		return activeExhibitorFilter;
	}
		
	
}
