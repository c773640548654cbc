/*
 * Lists a fair's events in a sticky-header list, with tabs per day, location or contact caption, a
 * search field, a sort dialog and removable filter chips. On resume, events come from the search
 * criteria cache or from DBTask, and setAllEvents hands them to setFilteredEvents or
 * setFilteredContacts, which rebuild the adapter and the tabs. Tab changes, search text, sorting
 * and filter chips all call filter(), which runs FilterEventsTask on a copy of mAllEvents. The
 * task's result goes back through those same two setters. mSearchCriteria is shared with the
 * application object and the filter dialog, and mSortId decides whether events or contacts are
 * shown. onPause stores the active filters and the last visible event's start time, and
 * scrollToCurrentDate restores both after the next load.
 */
package com.misalia.messe.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.AuthorInfoAdapter;
import com.misalia.messe.adapter.EventInfoAdapter;
import com.misalia.messe.adapter.FilterRecyclerAdapter;
import com.misalia.messe.manager.SettingsManager;
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventDataAndContactModel;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.EventLocation;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.dialogs.FilterEventsFragmentDialog;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.DateTime;
import com.misalia.utils.TabHelper;
import com.misalia.utils.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the click, tab change, text, scroll and filter dialog callbacks itself, so each of
 * these inputs ends in the same filter and adapter-building methods.
 */
public class EventsAllFragment extends BaseFragment implements View.OnClickListener, TabHost.OnTabChangeListener, TextWatcher, AbsListView.OnScrollListener, FilterEventsFragmentDialog.OnEventFilterActivatedListener {

	/**
	 * Sort direction passed to SortDialog and to sort(); only SORT_INVERSE selects a comparator's
	 * INVERSE variant, and any other value selects DEFAULT.
	 */
	protected static final int SORT_DEFAULT = 0;
	protected static final int SORT_INVERSE = 1;

	/**
	 * Sort mode, which also sets the grouping: SORT_BY_CONTACT switches the list to the contact
	 * adapter, and the other two use the event adapter grouped by time or by location.
	 */
	protected static final int SORT_BY_TIME = 0;
	protected static final int SORT_BY_LOCATION = 1;
	protected static final int SORT_BY_CONTACT = 2;

	/**
	 * Filter keys are matched against FilterItem.getKey() both when building the choices in
	 * createEventFilters and when applying them in useFilter; the time key's values are the
	 * localized morning and afternoon labels rather than event data.
	 */
	public static final String FILTER_BY_TIME = "time";
	public static final String FILTER_BY_CATEGORIES = "categories";
	public static final String FILTER_BY_TYPE = "types";
	public static final String FILTER_BY_START_DATE = "startdate";
	public static final String FILTER_BY_GENRES = "genres";
	public static final String FILTER_BY_TARGET_AUDIENCE = "targetAudiences";
	public static final String FILTER_BY_SERIES = "series";

	/**
	 * mAllEvents is the full loaded list and mFilteredEvents the list being shown; sort() reorders
	 * both in place, and right after setAllEvents they are the same list object.
	 */
	private List<EventData> mAllEvents;
	private List<EventData> mFilteredEvents;
	private List<EventContactData> mAllContacts;
	private List<EventContactData> mFilteredContacts;
	private AuthorInfoAdapter mContactsAdapter;
	private EventInfoAdapter mEventsAdapter;
	private StickyListHeadersListView mListView;
	private InputMethodManager mSoftKeyboard;

	/** Editfield for search */
	private EditText mEditSearch;
	/**
	 * Current sort mode and direction; onSort compares new values against these to decide whether
	 * any work is needed.
	 */
	private int mSortId;
	private int mSortDirection;

	/**
	 * Last applied search text, already trimmed, stripped of commas and lower-cased, so
	 * afterTextChanged can skip a filter run when nothing changed.
	 */
	private String mSearchString;

	/**
	 * Tag of the selected tab; the empty string means none yet, which onResume maps to the All
	 * tab, and onTabChanged ignores a tag equal to this value.
	 */
	private String mLastTabId = "";
	/**
	 * Caption sets are built lazily and cached; createTabs clears only mTimeCaptions.
	 */
	private HashSet<String> mTimeCaptions;
	private HashSet<String> mContactCaptions;
	private HashSet<String> mLocationCaptions;

	private LinearLayout mButtonLayout;
	/**
	 * True while the button bar is shown, so onScroll starts an animation only when the scroll
	 * direction changes the bar's state.
	 */
	private boolean buttonsVisibility = true;
	private LinearLayout mSortButton;
	private View mEmpty;
	private SearchCriteria mSearchCriteria;

	/**
	 * mScrollPosition is the phone restore position, mTabletItemPosition the tablet selection (-1
	 * for none), mLastFirstVisibleItem the previous first visible row for direction detection, and
	 * mScrollToTime a start time in milliseconds (-1 for none) whose first event at or after it
	 * becomes the scroll position.
	 */
	private int mScrollPosition = 0;
	private int mTabletItemPosition = -1;
	private int mLastFirstVisibleItem;
	private long mScrollToTime = -1;

	/**
	 * Localized label of the All tab; filterEvents also compares tab selections against it, so it
	 * must be set before any tabs are built.
	 */
	private String mAllString;
	private DBTask mDBTask;

	/**
	 * Contact whose events are being listed; while non-null, time-mode filtering keeps only that
	 * contact's events, and back returns to the contact list.
	 */
	private EventContactData mSelectedContact;

	/**
	 * Running filter task; starting a new one cancels it, and a cancelled AsyncTask calls
	 * onCancelled instead of onPostExecute, so a stale result is never applied.
	 */
	private FilterEventsTask mFilterEventsTask;

	private TabHost mTabHost;
	private TabHelper mTabHelper;
	private FilterEventsFragmentDialog mFilterDialog;

	private LinearLayout mFilterBar;
	/**
	 * Active filter chips; the filter bar's delete handler removes entries from this same list
	 * before it is handed back to the search criteria.
	 */
	private ArrayList<FilterItem> eventFilter;
	private FilterRecyclerAdapter mFilterAdapter;
	private RecyclerView mFilterRecyclerView;

	@SuppressWarnings("UnusedDeclaration")
	public EventsAllFragment() {
		// Obligatory empty constructor
	}

	/**
	 * Used on tablets to rebuild the left list with the same tab, sort, search and contact;
	 * scrollPosition is applied once as the selected row by setFilteredEvents or
	 * setFilteredContacts.
	 */
	public EventsAllFragment(String tabId, int scrollPosition, int sortId, int sortDirection, String searchString, EventContactData selectedContact) {
		super();
		mLastTabId = tabId;
		mTabletItemPosition = scrollPosition;
		mSortId = sortId;
		mSortDirection = sortDirection;
		mSearchString = searchString;
		mSelectedContact = selectedContact;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.events_all_fragment, container, false);

		// On tablets the fragment has its own action bar titled with the configured events menu
		// title (empty without a configuration); the home button appears only when the dashboard
		// is not active.
		if (isTablet()) {
			ActionBar actionBar = (ActionBar) v.findViewById(R.id.actionBar);
			MesseLeipzigApp fairApp = MesseLeipzigApp.fromActivity(getActivity());
			FairConfiguration config = null;
			if (fairApp != null) {
				config = fairApp.getFairConfiguration();
			}
			String title = config != null ? config.getMenuTitleEvents() : "";
			ActionBar.init(actionBar, title);

			if (!((TabletActivity) getActivity()).isDashboardActive()) {
				actionBar.showHomeButton(true);
			}

		}

		mFilterRecyclerView = (RecyclerView) v.findViewById(R.id.filter_tag_list);
		mFilterBar = (LinearLayout) v.findViewById(R.id.filter_bar);

		mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

		mFilterRecyclerView.setHasFixedSize(false);

		// Restores the filter chips when the criteria still hold active filters from earlier, and
		// otherwise hides the bar.
		if (mSearchCriteria != null && mSearchCriteria.getActiveEventFilter() != null && mSearchCriteria.getActiveEventFilter().size() > 0) {
			mFilterBar.setVisibility(View.VISIBLE);
			addFilterToBar(mSearchCriteria.getActiveEventFilter());
		} else {
			mFilterBar.setVisibility(View.GONE);
		}

		mEditSearch = (EditText) v.findViewById(R.id.inputSearch);
		mListView = (StickyListHeadersListView) v.findViewById(R.id.list);

		// Scroll events drive the hide and show animation of the button bar in onScroll.
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Records the current first row so onScroll measures scroll direction from here
				// after returning from the details screen.
				mLastFirstVisibleItem = mListView.getFirstVisiblePosition();
				// Contacts clicked?
				if (mContactsAdapter != null) {
					setSelectedContact(mContactsAdapter.getItem(position));
				} else if (mEventsAdapter != null) {// else events were selected
					onEventItemClick(mEventsAdapter.getItem(position), position);
				}
			}
		});

		mButtonLayout = (LinearLayout) v.findViewById(R.id.btnLayout);

		// Only activate FilterButton if there is at least one Filterchain available
		boolean buttonActive = false;
		if (getFairApplication() != null) {
			FairConfiguration fairConfiguration = getFairApplication().getFairConfiguration();
			if (fairConfiguration != null) {
				ArrayList<EventFilterItem> itemList = fairConfiguration.getEventFilterItems();
				if (itemList != null && itemList.size() > 0)
					buttonActive = true;
			}
		}
		// The filter button is only made visible and clickable when the configuration lists at
		// least one event filter item.
		if (buttonActive) {
			LinearLayout filterButtonLayout = (LinearLayout) v.findViewById(R.id.filterButton);
			filterButtonLayout.setOnClickListener(this);
			filterButtonLayout.setVisibility(View.VISIBLE);
		}

		mSortButton = (LinearLayout) mButtonLayout.findViewById(R.id.sortBtn);
		mSortButton.setOnClickListener(this);

		mEmpty = v.findViewById(R.id.eventsContainerEmpty);
		mEmpty.setVisibility(View.GONE);

		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		mTabHelper = new TabHelper(mTabHost);

		mSoftKeyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sortBtn:// sort view clicked
				showSortDialog();
				break;
			case R.id.filterButton:
				showFilterDialog();
				// Focus moves to the button so the search field loses focus while the dialog is
				// open.
				v.requestFocus();
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showNextAdvertisment();

		// Read here, before any tab is created, because createTabs and the filtering code both
		// rely on this label.
		mAllString = getString(R.string.Exhibitors_Fragment_Tab_All);

		// getAllEvents also takes events cached in the search criteria result, so the database is
		// queried only when neither source has events.
		if (getAllEvents() == null) {
			// Get events from database
			mDBTask = new DBTask();
			mDBTask.execute();
		} else {
			// If the fragment was resumed for displaying events from a selected contact...
			if (mSelectedContact != null) {
				setSelectedContact(mSelectedContact);
			}

			String selectedTabTag;
			if (mLastTabId.equals("")) {
				selectedTabTag = mAllString;
			} else {
				selectedTabTag = mLastTabId;
			}
			// This forces calling onTabChanged, when the selectedTabTag is the same
			mLastTabId = "//";
			// The tab is selected and onTabChanged is also called directly, so the list is rebuilt
			// even when the tab listener does not fire; the sentinel tag makes the equality check
			// in onTabChanged pass.
			mTabHelper.selectTab(selectedTabTag);
			onTabChanged(selectedTabTag);

			// Restores the phone scroll position saved when an event was opened.
			if (mListView != null && mScrollPosition > 0) {
				mListView.setSelection(mScrollPosition);
			}
		}

		if (mEditSearch != null) {
			// The text is restored before the watcher is added, so this setText does not start a
			// filter run.
			mEditSearch.setText(mSearchString);
			mEditSearch.addTextChangedListener(this);

			// The search key hides the keyboard and moves focus to the list; any other action
			// returns false so the default handling still applies.
			mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH && mSoftKeyboard != null && mListView != null) {
						mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mListView.requestFocus();
						handled = true;
					}
					return handled;
				}
			});
		}
 	}

	@Override
	public void onPause() {
		super.onPause();
		if (mEditSearch != null) {
			// onResume adds the watcher again every time, so removing it here keeps a single
			// watcher attached.
			mEditSearch.removeTextChangedListener(this);
		}

		MesseLeipzigApp fairApp = getFairApplication();

		SettingsManager sm = fairApp.getSettingsManager();

		FairConfiguration fairConfiguration = fairApp.getFairConfiguration();

		// Active filters are saved under the "filter_bar" key for this fair id;
		// scrollToCurrentDate reads them back after the next load.
		if (mSearchCriteria != null && fairConfiguration != null) {
			sm.storeFilters("filter_bar", fairConfiguration.getApiFairId(), mSearchCriteria.getActiveEventFilter());
		}

		// The start time of the last visible event is kept only in event mode with time sorting
		// and a tab after index 0, which is the All tab; in every other case the key is removed,
		// so the next load scrolls to the current time.
		if (fairApp != null && mEventsAdapter != null && mListView != null && mTabHost != null && mTabHost.getCurrentTab() > 0 && mSortId == SORT_BY_TIME) {
			// Guards against a last visible position of -1 or one beyond the adapter's items.
			if (mListView.getLastVisiblePosition() >= 0 && mListView.getLastVisiblePosition() < mEventsAdapter.getCount()) {
				EventData ed = mEventsAdapter.getItem(mListView.getLastVisiblePosition());
				if (ed != null) {
					sm.storeLongValue("last_selected_event_time", ed.getStartTime());
				}
			}
		} else {
			sm.removeKey("last_selected_event_time");
		}
	}

	/**
	 * Null until DBTask has stored a result in the search criteria; onResume uses that null as its
	 * trigger to load from the database.
	 */
	private List<EventData> getAllEvents() {
		if (mAllEvents == null) {
			mAllEvents = getSearchCriteria().getEventsResult();
		}
		return mAllEvents;
	}

	/**
	 * Called after a database load: in contact mode the contacts derived from the events are
	 * shown, otherwise the events are sorted by ascending time and shown with captions for the
	 * current mode.
	 */
	protected void setAllEvents(List<EventData> allEvents) {
		mDBTask = null;

		mAllEvents = allEvents;

		if (mSortId == SORT_BY_CONTACT) {
			setAllEventContacts(getAllContacts());
		} else {

			Collections.sort(allEvents, EventData.SortByTime.DEFAULT);
			setFilteredEvents(allEvents, getTabCaptions(allEvents, mSortId));
		}
	}

	/**
	 * Shows the contact list built from all events; the copy passed on is the filtered list, so
	 * sorting it leaves mAllContacts as built.
	 */
	protected void setAllEventContacts(List<EventContactData> contacts) {
		mDBTask = null;
		mAllContacts = contacts;
		HashSet<String> captions = getTabCaptions(contacts);

		setFilteredContacts(new ArrayList<EventContactData>(contacts), captions);
		sort(mSortId, mSortDirection);
	}

	/**
	 * Rebuilds the event adapter for the given list and updates tabs, grouping and scroll
	 * position; a null list changes nothing.
	 */
	private void setFilteredEvents(List<EventData> events, HashSet<String> captions) {
		if (events != null) {
			mFilteredEvents = events;
			int numberOfCaptions = captions.size();
			// Clearing the contact adapter switches the item click handler to event mode.
			mContactsAdapter = null;
			mEventsAdapter = new EventInfoAdapter(getActivity(), mFilteredEvents, mSearchCriteria);

			// An empty result hides the list and shows the empty placeholder instead.
			if (mFilteredEvents.size() > 0) {
				mEmpty.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mEventsAdapter);
			} else {
				mListView.setVisibility(View.GONE);
				mEmpty.setVisibility(View.VISIBLE);
			}

			boolean hideTabs = false;
			MesseLeipzigApp fairApp = getFairApplication();
			if (fairApp != null && fairApp.getFairConfiguration() != null) {
				hideTabs = getFairApplication().getFairConfiguration().hideTabs();
			}

			// Tabs and section headers are dropped when there are at most one caption, or when the
			// configuration hides tabs under time sorting; for example, if all events fall on one
			// day there is one caption and no tab strip.
			if ((captions == null || numberOfCaptions <= 1) || (hideTabs && mSortId == SORT_BY_TIME)) {
				mTabHelper.removeAllTabs();
				mEventsAdapter.disableSections();
			} else {
				// Create and add tab "All"
				createTabs();

				// Add a tab for every caption
				addTabCaptions(captions);
			}

			// Group by location (2) or by date (3)
			if (mSortId == SORT_BY_LOCATION) {
				// Location mode groups by location; time and every other mode group by time.
				mEventsAdapter.setGroupBy(EventInfoAdapter.GROUP_BY_LOCATION);
			} else {
				mEventsAdapter.setGroupBy(EventInfoAdapter.GROUP_BY_TIME);
			}

			mEventsAdapter.notifyDataSetChanged();

			// Turns a saved time into a row index, assuming the list is in ascending time order:
			// with events at 09:00, 10:00 and 11:00 and a saved time of 09:30, index 1 is chosen;
			// the time is then reset so this happens only once.
			if (mScrollToTime != -1) {
				for (int i = 0; i < mFilteredEvents.size(); i++) {
					if (mFilteredEvents.get(i).getStartTime() >= mScrollToTime) {
						mScrollPosition = i;
						mScrollToTime = -1;
						break;
					}
				}
			}

			// The tablet row selection and the phone scroll position are each applied once and
			// then reset, so later rebuilds do not jump back.
			if (isTablet()) {
				if (mTabletItemPosition >= 0) {
					mListView.setSelection(mTabletItemPosition);
					mEventsAdapter.setSelection(mTabletItemPosition);
					mTabletItemPosition = -1;
				}
			} else {
				if (mScrollPosition > 0) {
					mListView.setSelection(mScrollPosition);
					mScrollPosition = 0;
				}
			}
		}
	}

	/**
	 * Contact counterpart of setFilteredEvents: it stores and sorts the list, builds a contact
	 * adapter grouped by name, and manages the tabs with the same caption rule.
	 */
	private void setFilteredContacts(List<EventContactData> contacts, HashSet<String> captions) {
		mFilteredContacts = contacts;

		// sort() reads mFilteredContacts, which is this same list, so the contacts are ordered in
		// place before the adapter is built.
		sort(mSortId, mSortDirection);
		int numberOfCaptions = captions.size();

		// Clearing the event adapter switches the item click handler to contact mode.
		mEventsAdapter = null;
		mContactsAdapter = new AuthorInfoAdapter(getActivity(), contacts);
		// Group by first letter
		mContactsAdapter.setGroupBy(AuthorInfoAdapter.GROUP_BY_NAME);

		if (contacts.size() > 0) {
			mEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mContactsAdapter);
		} else {
			mEmpty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}

		// Create and add the tabs, if there are two or more captions (tab labels)
		if (captions == null || numberOfCaptions <= 1) {
			mTabHelper.removeAllTabs();
			mContactsAdapter.disableSections();
		} else {
			// Create and add tab "All"
			createTabs();

			// Add a tab for every caption
			addTabCaptions(captions);
		}

		// On tablets the passed position is selected once; on phones the row at the saved scroll
		// position is left unchecked.
		if (isTablet()) {
			if (mTabletItemPosition >= 0) {
				mListView.setSelection(mTabletItemPosition);
				mTabletItemPosition = -1;
			}
		} else {
			if (mScrollPosition > 0) {
				mListView.setItemChecked(mScrollPosition, false);
			}
		}
	}

	/**
	 * Location mode uses location captions, and every other mode, contact mode included, uses
	 * start-date captions.
	 */
	private HashSet<String> getTabCaptions(List<EventData> events, int sortId) {
		HashSet<String> captions;
		switch (sortId) {
			case SORT_BY_LOCATION:
				captions = getLocationCaptions(events);
				break;
			default:
				captions = getTimeCaptions(events);
				break;

		}
		return captions;
	}

	/**
	 * Start-date captions, computed once; later calls ignore the argument and return the cached
	 * set until createTabs sets the field to null. Empty dates add no caption.
	 */
	private HashSet<String> getTimeCaptions(List<EventData> events) {
		if (mTimeCaptions == null) {
			mTimeCaptions = new HashSet<String>();

			if (events != null) {
				// Collect all captions
				for (EventData event : events) {
					String startDate = event.getStartDate();
					if (!TextUtils.isEmpty(startDate)) {
						if (!mTimeCaptions.contains(startDate)) {
							mTimeCaptions.add(startDate);
						}
					}
				}
			}
		}
		return mTimeCaptions;
	}

	/**
	 * Location captions are built once and kept, since only this method assigns the field; events
	 * whose caption is empty add "-".
	 */
	private HashSet<String> getLocationCaptions(List<EventData> events) {
		if (mLocationCaptions == null) {
			mLocationCaptions = new HashSet<String>();

			if (events != null) {
				// Collect all captions
				for (EventData event : events) {
					String location = Utils.getEventCaption(getEventLocation(event));
					if (!TextUtils.isEmpty(location) && !mLocationCaptions.contains(location)) {
						mLocationCaptions.add(location);
					} else {
						if (TextUtils.isEmpty(location)) {
							mLocationCaptions.add("-");
						}
					}
				}
			}
		}
		return mLocationCaptions;
	}

	/**
	 * Prefers the structured location's name, falls back to the plain location text, and returns
	 * null for a null event or when neither is present.
	 */
	private String getEventLocation(EventData event) {
		if (event != null) {
			EventLocation ev = event.getEventLocation();
			if (event.getEventLocation() != null) {
				return ev.getName();
			} else if (event.getLocation() != null) {
				return event.getLocation();
			}
		}
		return null;
	}

	/**
	 * Contact captions from each contact's own caption; empty ones are skipped, and the set is
	 * cached after the first call.
	 */
	private HashSet<String> getTabCaptions(List<EventContactData> contacts) {
		if (mContactCaptions == null) {
			mContactCaptions = new HashSet<String>();

			if (contacts != null) {
				// Collect all captions
				for (EventContactData contact : contacts) {
					String caption = contact.getCaption();
					if (!TextUtils.isEmpty(caption)) {
						if (!mContactCaptions.contains(caption)) {
							mContactCaptions.add(caption);
						}
					}
				}
			}
		}
		return mContactCaptions;
	}

	private void addTabCaptions(HashSet<String> captions) {
		// The listener is detached while tabs are added and selected, so those steps do not call
		// onTabChanged and start a new filter run; it is attached again at the end.
		mTabHost.setOnTabChangedListener(null);
		if (captions != null) {

			List<String> captionsList = new ArrayList<String>(captions);
			Date startDate = getFairApplication().getFairConfiguration().getStartDate();
			Date endDate = getFairApplication().getFairConfiguration().getEndDate();
			// If the fair spans different months, order the date captions chronologically
			if (startDate.getMonth() != endDate.getMonth() && mSortId == SORT_BY_TIME) {
				// sort chronologically by date
				Collections.sort(captionsList, new Comparator<String>() {
					DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

					@Override
					public int compare(String e1, String e2) {
						try {
							return sdf.parse(e1).compareTo(sdf.parse(e2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						return 0;
					}
				});

			} else {
				// Default sort
				Collections.sort(captionsList);
			}

			// add tabs
			for (String caption : captionsList) {
				mTabHelper.addTab(caption, caption, createTabBackground());
			}

			mTabHelper.getTag(mLastTabId);
			// When the tag actually selected differs from mLastTabId, onTabChanged is called
			// directly, because the listener is still detached at this point.
			String selectedTabTag = mTabHelper.selectTab(mLastTabId);

			if (selectedTabTag != null && !selectedTabTag.equals(mLastTabId)) {
				onTabChanged(selectedTabTag);
			}
		}

		mTabHost.setOnTabChangedListener(this);

		// Updates the tab strip's scroll position 50 ms later on the main thread, after the
		// current work has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mTabHelper.updateScrollPosition();
			}
		}, 50);

	}

	/**
	 * Resets the strip to the single All tab and clears the start-date cache, so the next
	 * getTimeCaptions call rebuilds it from the list it is given.
	 */
	private void createTabs() {
		mTabHost.setOnTabChangedListener(null);
		mTabHelper.removeAllTabs();
		mTimeCaptions = null; // Ensure that the captions for tabs will be created again

		mTabHelper.addTab(mAllString, mAllString, createTabBackground());

		mTabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (!mLastTabId.equals(tabId)) {
			mLastTabId = tabId;
			SearchCriteria searchCriteria = getSearchCriteria();
			searchCriteria.setSearchDateString(null);
			searchCriteria.setEventLocationDisplay(null);
			searchCriteria.setEventContactDisplay(null);
			boolean filterbar = mSearchCriteria != null && (mSearchCriteria.getActiveEventFilter() != null && mSearchCriteria.getActiveEventFilter().size() > 0);

			if (mSortId == SORT_BY_TIME) {
				searchCriteria.setSearchDateString(tabId);
				// In time mode a selected contact also needs the background filter, because only
				// filterEvents narrows the events to that contact.
				if (mSelectedContact != null || !TextUtils.isEmpty(mSearchString) || !tabId.equals(mAllString) || filterbar) {
					filter(true);
				} else {
					HashSet<String> captions = getTabCaptions(mAllEvents, mSortId);
					setFilteredEvents(mAllEvents, captions);
				}
			} else if (mSortId == SORT_BY_LOCATION) {
				searchCriteria.setEventLocationDisplay(tabId);

				if (!TextUtils.isEmpty(mSearchString) || !tabId.equals(mAllString) || filterbar) {
					filter(true);
				} else {
					HashSet<String> captions = getTabCaptions(mAllEvents, mSortId);
					setFilteredEvents(mAllEvents, captions);
				}

			} else if (mSortId == SORT_BY_CONTACT) {
				searchCriteria.setEventContactDisplay(tabId);

				if (!TextUtils.isEmpty(mSearchString) || !tabId.equals(mAllString) || filterbar) {
					filter(true);
				} else {
					List<EventContactData> allContacts = getAllContacts();
					setFilteredContacts(allContacts, getTabCaptions(allContacts));
				}
			}

			closeKeyboard(mEditSearch);
		}
	}

	private void filter() {
		filter(false);
	}

	private void filter(boolean withCaptions) {

		if (mFilterEventsTask != null) {
			mFilterEventsTask.cancel(true);
		}

		// The task keeps a copy of mAllEvents and a reference to mSearchCriteria. With null
		// criteria doInBackground returns null and nothing is applied.
		mFilterEventsTask = new FilterEventsTask(mAllEvents, mSearchCriteria, withCaptions);
		mFilterEventsTask.setShowProgressDialog(false);
		mFilterEventsTask.execute();
	}

	/**
	 * Creates the criteria on first use, always marks them as an event search, and publishes the
	 * same instance to the application object so the filter dialog works on it.
	 */
	private SearchCriteria getSearchCriteria() {
		if (mSearchCriteria == null) {
			mSearchCriteria = new SearchCriteria();
		}
		// Search type for events
		mSearchCriteria.setSearchType(SearchCriteria.TYPE_EVENTS);

		MesseLeipzigApp fairApp = getFairApplication();
		if (fairApp != null) {
			fairApp.setSearchCriteria(mSearchCriteria);
		}
		return mSearchCriteria;
	}

	/**
	 * Ignores clicks while the fragment is not resumed, and hands the event to the details screen
	 * through the application object.
	 */
	private void onEventItemClick(EventData eventData, int pos) {
		if (!isResumed()) {
			return;
		}

		getFairApplication().event = eventData;

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		EventDetailsFragment fragment = new EventDetailsFragment();

		// On tablets the details replace the right pane; with the dashboard active, the left pane
		// is also replaced by a new list that keeps the tab, row, sort, search and contact.
		if (isTablet()) {
			TabletActivity.eventsLeftVisibility = true;

			mEventsAdapter.setSelection(pos);
			((TabletActivity) getActivity()).replaceRightFragment(fragment);

			if (((TabletActivity) getActivity()).isDashboardActive()) {
				// Replace the left fragment with a new list keeping the current state
				EventsAllFragment leftfragment = new EventsAllFragment(mLastTabId, pos, mSortId, mSortDirection, mSearchCriteria.getSearchText(), mSelectedContact);
				((TabletActivity) getActivity()).replaceLeftFragment(leftfragment);
			}
		} else {
			// Saved so the list returns to this row when the details screen is popped off the back
			// stack.
			mScrollPosition = mListView.getFirstVisiblePosition();

			transaction.replace(R.id.frame_container, fragment, fragment.getClass().getName());
			transaction.addToBackStack(null);
			transaction.commit();
		}
		closeKeyboard(mEditSearch);
	}

	/**
	 * A contact switches to that contact's events under default time sorting, with the contact's
	 * name as title and the drawer disabled; null returns to the contact list with the events menu
	 * title and the drawer enabled.
	 */
	private void setSelectedContact(EventContactData contact) {
		mSelectedContact = contact;
		FairConfiguration fairConfiguration;
		MesseLeipzigApp fairApp;
		String title;

		if (contact != null) {
			setTitle(contact.getDisplayName());
			disableNavigationDrawer();
			// Switching from contact to time sorting changes the sort id, so onSort also starts a
			// filter run, which keeps only this contact's events.
			onSort(SORT_BY_TIME, SORT_DEFAULT);
			closeKeyboard(mEditSearch);
		} else {
			fairApp = MesseLeipzigApp.fromActivity(getActivity());
			fairConfiguration = null;
			if (fairApp != null) {
				fairConfiguration = fairApp.getFairConfiguration();
			}
			title = fairConfiguration != null ? fairConfiguration.getMenuTitleEvents() : "";

			setTitle(title);
			enableNavigationDrawer();
			onSort(SORT_BY_CONTACT, mSortDirection);
			closeKeyboard(mEditSearch);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		SearchCriteria searchCriteria = getSearchCriteria();
		String searchString = s.toString().trim();
		searchString = searchString.replace(",", "");
		searchString = searchString.toLowerCase(Locale.US);

		if (!TextUtils.isEmpty(searchString) || !TextUtils.isEmpty(mSearchString)) {
			if (!searchString.equals(mSearchString)) {
				mSearchString = searchString;
				searchCriteria.setSearchText(searchString);
				filter(true);
			}
		}
	}

	/**
	 * Sorts in place with the chosen comparator and regroups the live adapter; for events both the
	 * shown list and the full list are reordered, so later filter runs start from the same order.
	 */
	private void sort(int sortId, int direction) {
		EventData.SortByTime byTime;
		EventData.SortByLocation byLocation;
		EventContactData.SortByName byName;
		switch (sortId) {
			case SORT_BY_TIME:
				if (direction == SORT_INVERSE) {
					byTime = EventData.SortByTime.INVERSE;
					Collections.sort(mFilteredEvents, byTime);
					Collections.sort(mAllEvents, byTime);
				} else {
					byTime = EventData.SortByTime.DEFAULT;
					Collections.sort(mFilteredEvents, byTime);
					Collections.sort(mAllEvents, byTime);
				}
				if (mEventsAdapter != null) {
					mEventsAdapter.setGroupBy(EventInfoAdapter.GROUP_BY_TIME);
					mEventsAdapter.notifyDataSetChanged();
				}
				break;
			case SORT_BY_LOCATION:
				if (direction == SORT_INVERSE) {
					byLocation = EventData.SortByLocation.INVERSE;
				} else {
					byLocation = EventData.SortByLocation.DEFAULT;
				}
				Collections.sort(mFilteredEvents, byLocation);
				Collections.sort(mAllEvents, byLocation);

				if (mEventsAdapter != null) {
					mEventsAdapter.setGroupBy(EventInfoAdapter.GROUP_BY_LOCATION);
					mEventsAdapter.notifyDataSetChanged();
				}
				break;
			case SORT_BY_CONTACT:
				if (direction == SORT_INVERSE) {
					byName = EventContactData.SortByName.INVERSE;
				} else {
					byName = EventContactData.SortByName.DEFAULT;
				}

				// The shown contacts are sorted when present, otherwise the full contact list is
				// sorted.
				List<EventContactData> contacts = getFilteredContacts();
				if (contacts != null) {
					Collections.sort(contacts, byName);
				} else {
					Collections.sort(getAllContacts(), byName);
				}

				if (mContactsAdapter != null) {
					mContactsAdapter.setGroupBy(AuthorInfoAdapter.GROUP_BY_NAME);
					mContactsAdapter.notifyDataSetChanged();
				}
				break;
		}
	}

	/**
	 * Built once from mAllEvents with contact type 2; LinkedHashMap keeps the order in which
	 * contacts are found, and the values are copied into a list.
	 */
	private List<EventContactData> getAllContacts() {
		if (mAllContacts == null) {
			// Contacts of type contributor (2)
			LinkedHashMap<String, EventContactData> contacts = SearchCriteria.getEventContactsFromEvents(mAllEvents, 2);
			mAllContacts = new ArrayList<EventContactData>(contacts.values());
		}
		return mAllContacts;
	}

	private List<EventContactData> getFilteredContacts() {
		return mFilteredContacts;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The first animation slides the button bar down by its own height and the second slides
		// it back; fill-after keeps each at its end position.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, mButtonLayout.getHeight());
		anim.setDuration(350);
		anim.setFillAfter(true);

		TranslateAnimation animBack = new TranslateAnimation(0, 0, mButtonLayout.getHeight(), 0);
		animBack.setDuration(350);
		animBack.setFillAfter(true);

		// A growing first visible index means scrolling down, which hides the bar once; a
		// shrinking index shows it again once, and the sort button is disabled while the bar is
		// hidden.
		if (mLastFirstVisibleItem < firstVisibleItem) {
			if (buttonsVisibility) {
				mButtonLayout.startAnimation(anim);
				mButtonLayout.setVisibility(View.GONE);
				mSortButton.setEnabled(false);
				buttonsVisibility = false;
			}
		}

		if (mLastFirstVisibleItem > firstVisibleItem) {
			if (!buttonsVisibility && !anim.hasStarted()) {
				mButtonLayout.startAnimation(animBack);
				mButtonLayout.setVisibility(View.VISIBLE);
				mSortButton.setEnabled(true);
				buttonsVisibility = true;
			}
		}
		mLastFirstVisibleItem = firstVisibleItem;
	}

	/**
	 * Items are added in the same order as the sort constant values 0, 1 and 2; the contributor
	 * option appears only when at least one contact exists.
	 */
	private void showSortDialog() {
		trackScreen(getString(R.string.Tracking_SortDialog));
		List<String> sortItems = new ArrayList<String>();
		sortItems.add(getString(R.string.Sort_Item_Date));
		sortItems.add(getString(R.string.Sort_Item_Location));

		if (getAllContacts() != null && getAllContacts().size() > 0) {
			sortItems.add(getString(R.string.Sort_Item_Contributor));
		}

		final SortDialog dlg = new SortDialog(getActivity(), sortItems, mSortId, mSortDirection);
		dlg.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Reset so the next onScroll measures direction from the top of the newly
						// sorted list.
						mLastFirstVisibleItem = 0;
						onSort(dlg.getSortId(), dlg.getSortDirection());
						break;
				}
			}
		});
		dlg.show();
	}

	/**
	 * Does nothing when neither value changed; a direction change only re-sorts, while a mode
	 * change also runs the filter, because the mode decides the adapter type and the captions.
	 */
	protected void onSort(int sortId, int direction) {
		if ((sortId != mSortId) || (direction != mSortDirection)) {
			boolean sortIdChanged = sortId != mSortId;
			mSortDirection = direction;
			mSortId = sortId;
			sort(mSortId, mSortDirection);

			if (sortIdChanged) {
				filter(true);
			}
		}
	}

	/**
	 * Returning true ends the event; returning false propagates the event to other event listeners.
	 */
	@Override
	public boolean onBackPressed() {
		// In single-contact mode, back returns to the contact list and consumes the event;
		// otherwise the base class decides.
		if (mSelectedContact != null) {
			mLastFirstVisibleItem = 0;
			setSelectedContact(null);
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	@Override
	public void onActionButtonClick(View view, int id) {
		// The action bar button behaves exactly like the back key.
		onBackPressed();
	}

	/**
	 * Loads all events from the database off the main thread, with a progress dialog shown from
	 * onPreExecute until onPostExecute.
	 */
	private class DBTask extends AsyncTask<Void, Void, ArrayList<EventData>> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<EventData> doInBackground(Void... params) {
			SearchCriteria sc = getSearchCriteria();
			// The criteria are reset first, so the query is not narrowed by an earlier search and
			// returns the full event set.
			sc.resetCriteria();
			sc.setEventsResult(null);

			LinkedHashMap<String, EventData> events = getDatabaseManager().selectEvents(sc);
			ArrayList<EventData> eventsList;

			// A null result becomes an empty list, so setAllEvents always receives a non-null
			// list.
			if (events != null) {
				eventsList = new ArrayList<EventData>(events.values());
				sc.setEventsResult(eventsList);

				MesseLeipzigApp app = MesseLeipzigApp.getInstance();
				app.setSearchCriteria(sc);
			} else {
				eventsList = new ArrayList<EventData>();
			}

			return eventsList;
		}

		@Override
		protected void onPostExecute(ArrayList<EventData> eventsList) {
			// The result is applied only while the fragment is attached and resumed; the task
			// reference is cleared and the dialog dismissed in either case.
			if (getActivity() != null && isResumed()) {
				// setAllEvents must run first, because createEventFilters reads mAllEvents, and
				// scrollToCurrentDate then restores the saved filters and the scroll target.
				setAllEvents(eventsList);
				createEventFilters();

				scrollToCurrentDate();
			}
			mDBTask = null;
			dismissProgressDialog();
		}
	}

	/**
	 * Filters a private copy of the event list, so in-place sorting of the fragment's lists during
	 * the run does not disturb the iteration; captions is non-null only when requested.
	 */
	private class FilterEventsTask extends AsyncTask<Void, Void, EventDataAndContactModel> {
		private final List<EventData> events;
		private final SearchCriteria criteria;
		private HashSet<String> captions;

		private boolean cancelFilter;
		boolean showProgressDialog;

		public FilterEventsTask(List<EventData> events, SearchCriteria criteria, boolean requestCaption) {
			this.events = events != null ? new ArrayList<EventData>(events) : null;
			this.criteria = criteria;
			if (requestCaption) {
				captions = new HashSet<String>();
			}
		}

		public void setShowProgressDialog(boolean progressDialog) {
			showProgressDialog = progressDialog;
		}

		@Override
		protected void onCancelled() {
			// Sets the flag that the filtering loop checks, so a cancelled run stops early.
			cancelFilter = true;
			super.onCancelled();
		}

		@Override
		protected EventDataAndContactModel doInBackground(Void... params) {
			EventDataAndContactModel model = null;
			// Either input being null gives a null model, and onPostExecute then leaves the list
			// as it is.
			if (events != null && criteria != null) {
				model = filterEvents(events, criteria);
			}
			return model;
		}

		@Override
		protected void onPostExecute(final EventDataAndContactModel events) {
			Activity activity = getActivity();
			if (activity != null && isResumed()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Contact mode shows the values of the contact map; every other mode shows
						// the filtered events, with the collected captions or null.
						if (events != null) {
							if (mSortId == SORT_BY_CONTACT) {
								LinkedHashMap<String, EventContactData> contacts = events.getEventContactData();
								if (contacts != null) {
									setFilteredContacts(new ArrayList<EventContactData>(contacts.values()), captions);
								}
							} else {
								setFilteredEvents(events.getEventData(), captions);
							}
						}
					}
				});
				dismissProgressDialog();
			}
			mFilterEventsTask = null;
		}

		@Override
		protected void onPreExecute() {
			if (showProgressDialog) {
				showProgressDialog();
			}
			super.onPreExecute();
		}

		/**
		 * Chip filters are applied first, then the search text, then the restriction of the
		 * selected tab. Captions are collected before the tab check, so the tab strip keeps every
		 * value while only one tab's rows are listed.
		 */
		private EventDataAndContactModel filterEvents(List<EventData> allEvents, SearchCriteria searchCriteria) {
			List<EventData> filtereddEvents = allEvents;
			filtereddEvents = useFilter(filtereddEvents, searchCriteria.getActiveEventFilter());
			EventDataAndContactModel model = null;

			cancelFilter = false;

			// The mode is read once, so the whole run uses one mode.
			int sortId = mSortId;
			if (allEvents != null && searchCriteria != null) {
				String search = "";
				if (searchCriteria.getSearchText() != null) {
					search = Utils.normalizeString(searchCriteria.getSearchText());
				}

				model = new EventDataAndContactModel();

				ArrayList<EventData> events = new ArrayList<EventData>();
				LinkedHashMap<String, EventContactData> contacts = new LinkedHashMap<String, EventContactData>();

				if (filtereddEvents != null) {
					for (EventData event : filtereddEvents) {
						if (cancelFilter) {
							return null;
						}

						// An event passes the search when the text is empty, when its search
						// string contains the text, or when one of its contacts matches.
						if (!TextUtils.isEmpty(search) && !event.getSearchString().contains(search) && !event.containsContact(search)) {
							continue;
						}

						if (sortId == SORT_BY_TIME) {
							if (mSelectedContact != null && !event.containsContact(mSelectedContact.getFilterName())) {
								continue;
							}

							String startDate = event.getStartDate();
							String searchDate = searchCriteria.getSearchDateString();

							// Added before the date check: if the search matches events on three
							// days and day two's tab is selected, all three dates stay tabs but
							// only day two's events are listed.
							addCaption(startDate);
							// An empty search date, or the "All" tab, means no date restriction.
							if (!TextUtils.isEmpty(searchDate) && !startDate.equals(searchDate) && !searchDate.equals(mAllString)) {
								continue;
							}
						} else if (sortId == SORT_BY_LOCATION) {

							// The tab selection is compared against the location caption; a null
							// selection or the All tab keeps every location.
							String locationCaption = Utils.getEventCaption(getEventLocation(event));
							addCaption(locationCaption);

							String eventLocation = searchCriteria.getEventLocationDisplay();
							if (eventLocation != null && !locationCaption.equals(eventLocation) && !eventLocation.equals(mAllString)) {
								continue;
							}
						} else if (sortId == SORT_BY_CONTACT) {
							// For each type 2 contact: when the event's search string lacks the
							// text, the contact's name must contain it and must not be in the map
							// yet. Contacts are keyed by display name, so the same name from
							// several events appears once.
							List<EventContactData> mContacts = event.getEventContacts();
							if (mContacts != null && mContacts.size() > 0) {
								for (EventContactData contact : mContacts) {
									// Only contributors (type 2)
									if (contact.getType() == 2) {
										String name = contact.getDisplayName();
										if (!event.getSearchString().contains(search)) {
											if (TextUtils.isEmpty(name) || !Utils.normalizeString(name).contains(search)
													|| contacts.containsKey(name)) {
												continue;
											}
										}

										String contactCaption = Utils.getEventCaption(name);
										addCaption(contactCaption);

										String eventContact = searchCriteria.getEventContactDisplay();
										// The tab restriction limits only which contacts are
										// added; the contact's caption is always recorded, and the
										// event itself is still added below.
										if (eventContact == null || contactCaption.equals(eventContact) || eventContact.equals(mAllString)) {
											contacts.put(name, contact);
										}
									}
								}
							}
						}

						events.add(event);
					}
					// When the list after the chip filters is null, the model is returned without
					// its data being set.
					model.setEventData(events);
					model.setEventContactData(contacts);
				}
			}

			return model;
		}

		/**
		 * Groups the selected items by key; an event must match at least one value of every key.
		 * For example, with categories {A, B} and startdate {X}, an event of category B on date X
		 * passes, and one of category C fails. With no filters the input list is returned
		 * unchanged.
		 */
		private List<EventData> useFilter(List<EventData> list, ArrayList<FilterItem> filter) {

			if (filter != null && filter.size() > 0) {
				ArrayList<EventData> filteredList = new ArrayList<>();

				// The time key's values are these localized labels, so matching compares against
				// these exact strings.
				String morning = getString(R.string.event_filter_morning);
				String afternoon = getString(R.string.event_filter_afternoon);

				LinkedHashMap<String, ArrayList<String>> filters = new LinkedHashMap<>();
				for (FilterItem eventFilter : filter) {
					String key = eventFilter.getKey();
					String name = eventFilter.getName();

					ArrayList<String> filterList;
					// Builds one value list per key, preserving the order of keys and skipping a
					// repeated name.
					if (filters.containsKey(key)) {
						filterList = filters.get(key);
						if (filterList == null) {
							filterList = new ArrayList<>();
						}
						if (!filterList.contains(name))
							filterList.add(name);
					} else {
						filterList = new ArrayList<>();
						if (!filterList.contains(name))
							filterList.add(name);
					}

					filters.put(key, filterList);
				}

				// A labelled continue to nextFilterKey means this key is satisfied, and one to
				// nextEvent drops the event. Keys with no values, or keys none of the branches
				// know, count as satisfied.
				nextEvent:
				for (EventData ed : list) {
					nextFilterKey:
					for (Map.Entry<String, ArrayList<String>> entries : filters.entrySet()) {
						String key = entries.getKey();
						ArrayList<String> value = entries.getValue();

						if (TextUtils.isEmpty(key) || value == null || value.size() <= 0) {
							continue;
						}

						if (!TextUtils.isEmpty(FILTER_BY_TIME) && FILTER_BY_TIME.equals(key)) {
							// Hours below 12 match the morning label and 12 or more match the
							// afternoon label: an 11:30 start has hour 11, so it passes only if
							// morning is selected; with both selected every event passes.
							if (value.contains(morning) && DateTime.getHour(ed.getStartTime()) < 12 || value.contains(afternoon) && DateTime.getHour(ed.getStartTime()) >= 12) {
								continue nextFilterKey;
							}

							continue nextEvent;
						} else if (!TextUtils.isEmpty(FILTER_BY_CATEGORIES) && FILTER_BY_CATEGORIES.equals(key)) {
							// For list-valued keys, any element found among the selected values
							// satisfies the key; an event with a null or empty list fails it.
							List<String> EventTypeList = ed.getCategoryList();

							if (EventTypeList != null && EventTypeList.size() > 0) {

								for (String EventType : EventTypeList) {
									if (value.contains(EventType))
										continue nextFilterKey;
								}

							}

							continue nextEvent;
						} else if (!TextUtils.isEmpty(FILTER_BY_TYPE) && FILTER_BY_TYPE.equals(key)) {
							List<String> EventTypeList = ed.getTypeList();

							if (EventTypeList != null && EventTypeList.size() > 0) {

								for (String EventType : EventTypeList) {
									if (value.contains(EventType))
										continue nextFilterKey;
								}

							}

							continue nextEvent;
						} else if (!TextUtils.isEmpty(FILTER_BY_START_DATE) && FILTER_BY_START_DATE.equals(key)) {

							String StartDateString = ed.getStartDate();

							// The start date must equal one of the selected date strings exactly.
							if (!TextUtils.isEmpty(StartDateString) && value.contains(StartDateString)) {
								continue nextFilterKey;
							}

							continue nextEvent;
						} else if (!TextUtils.isEmpty(FILTER_BY_TARGET_AUDIENCE) && FILTER_BY_TARGET_AUDIENCE.equals(key)) {
							List<String> TargetAudienceList = ed.getTargetAudienceList();

							if (TargetAudienceList != null && TargetAudienceList.size() > 0) {

								for (String TargetAudience : TargetAudienceList) {
									if (value.contains(TargetAudience))
										continue nextFilterKey;
								}
							}
							continue nextEvent;
						} else if (!TextUtils.isEmpty(FILTER_BY_GENRES) && FILTER_BY_GENRES.equals(key)) {
							List<String> GenreList = ed.getGenresList();

							if (GenreList != null && GenreList.size() > 0) {
								for (String Genre : GenreList) {
									if (value.contains(Genre))
										continue nextFilterKey;
								}
							}
							continue nextEvent;
						} else if (!TextUtils.isEmpty(FILTER_BY_SERIES) && FILTER_BY_SERIES.equals(key)) {
							List<String> SeriesList = ed.getSeriesList();

							if (SeriesList != null && SeriesList.size() > 0) {
								for (String Serie : SeriesList) {
									if (value.contains(Serie))
										continue nextFilterKey;
								}
							}
							continue nextEvent;
						}
					}

					// If events passed the filters, add event to list of accepted events
					filteredList.add(ed);
				}
				return filteredList;
			} else {
				return list;
			}

		}

		/**
		 * Ignores empty captions and duplicates; a null set means captions were not requested for
		 * this run.
		 */
		private void addCaption(String caption) {
			if (captions != null && !TextUtils.isEmpty(caption) && !captions.contains(caption)) {
				captions.add(caption);
			}
		}
	}

	/**
	 * After a load, restores the saved chips for this fair, which starts a filter run. A stored
	 * time of 0 is replaced by the current time, and in time mode the tab of that date is selected
	 * and mScrollToTime is set for the next rebuild.
	 */
	private void scrollToCurrentDate() {
		SettingsManager sm;
		ArrayList<FilterItem> filterList;
		long lastScrollTime;

		MesseLeipzigApp fairApp = getFairApplication();
		if (fairApp != null && fairApp.getFairConfiguration() != null) {
			sm = fairApp.getSettingsManager();

			//Restore Event Filters, if there are already Filters set
			filterList = sm.getFilterItems("filter_bar", fairApp.getFairConfiguration().getApiFairId());
			// Also runs when nothing is stored; a null or empty list hides the filter bar and
			// still starts a filter run.
			onFilterActivated(filterList);
			lastScrollTime = sm.getLongValue("last_selected_event_time");

			if (lastScrollTime == 0) {
				lastScrollTime = Calendar.getInstance().getTime().getTime();
			}

			if (mSortId == SORT_BY_TIME) {
				if (mTabHost == null) {
					return;
				}

				// The formatted date is used as a tab tag, so it selects a tab only if it equals
				// one of the start-date captions.
				String tag = DateTime.formatDate(lastScrollTime);

				if (!TextUtils.isEmpty(tag)) {
					mTabHost.setCurrentTabByTag(tag);
					mScrollToTime = lastScrollTime;
				}
			}

		}
	}

	/**
	 * Builds the choices for each configured filter key from all loaded events and stores them in
	 * the search criteria for the filter dialog; each choice list starts with an All entry.
	 */
	private void createEventFilters() {

		Log.i("EventFilter", "started");

		MesseLeipzigApp fairApp = getFairApplication();
		List<String> chopList;

		if (fairApp != null && fairApp.getFairConfiguration() != null) {
			ArrayList<EventFilterItem> filters = fairApp.getFairConfiguration().getEventFilterItems();

			if (filters != null && filters.size() > 0) {

				// LinkedHashMap keeps the configured order of the keys; the time key starts with
				// its fixed morning and afternoon entries.
				LinkedHashMap<FilterItem, ArrayList<FilterItem>> items = new LinkedHashMap<>();

				for (EventFilterItem filterItem : filters) {
					ArrayList<FilterItem> filterItemItems = new ArrayList<>();

					// Unfortunately the time gets treated differently. We will just hardcode it here
					if (!TextUtils.isEmpty(FILTER_BY_TIME) && FILTER_BY_TIME.equals(filterItem.getKey())) {
						filterItemItems.add(new EventFilterItem(FILTER_BY_TIME, getString(R.string.event_filter_morning)));
						filterItemItems.add(new EventFilterItem(FILTER_BY_TIME, getString(R.string.event_filter_afternoon)));
					}

					items.put(filterItem, filterItemItems);
				}

				// Every event is visited once per configured key, and addItems drops values that
				// are already present.
				for (EventData event : mAllEvents) {
					for (EventFilterItem filterItem : filters) {
						String key = filterItem.getKey();
						ArrayList<FilterItem> filterItemItems = items.get(filterItem);

						if (!TextUtils.isEmpty(FILTER_BY_CATEGORIES) && FILTER_BY_CATEGORIES.equals(key)) {
							chopList = event.getCategoryList();
							addItems(FILTER_BY_CATEGORIES, filterItemItems, chopList);

						} else if (!TextUtils.isEmpty(FILTER_BY_TYPE) && FILTER_BY_TYPE.equals(key)) {
							chopList = event.getTypeList();
							addItems(FILTER_BY_TYPE, filterItemItems, chopList);

						} else if (!TextUtils.isEmpty(FILTER_BY_START_DATE) && FILTER_BY_START_DATE.equals(key)) {
							// The start date is wrapped in a one-element list so it goes through
							// the same addItems path as the list-valued keys.
							String StartDateString = event.getStartDate();
							chopList = new ArrayList<>();
							chopList.add(StartDateString);
							addItems(FILTER_BY_START_DATE, filterItemItems, chopList);

						} else if (!TextUtils.isEmpty(FILTER_BY_TARGET_AUDIENCE) && FILTER_BY_TARGET_AUDIENCE.equals(key)) {
							chopList = event.getTargetAudienceList();
							addItems(FILTER_BY_TARGET_AUDIENCE, filterItemItems, chopList);

						} else if (!TextUtils.isEmpty(FILTER_BY_GENRES) && FILTER_BY_GENRES.equals(key)) {
							chopList = event.getGenresList();
							addItems(FILTER_BY_GENRES, filterItemItems, chopList);

						} else if (!TextUtils.isEmpty(FILTER_BY_SERIES) && FILTER_BY_SERIES.equals(key)) {
							chopList = event.getSeriesList();
							addItems(FILTER_BY_SERIES, filterItemItems, chopList);
						}
					}
				}

				for (Map.Entry<FilterItem, ArrayList<FilterItem>> entry : items.entrySet()) {
					FilterItem filterItem = entry.getKey();
					ArrayList<FilterItem> filterItemItems = entry.getValue();

					if (filterItem != null) {
						// Time entries keep their fixed morning-then-afternoon order; every other
						// key is sorted by name.
						if (!TextUtils.isEmpty(FILTER_BY_TIME) && !FILTER_BY_TIME.equals(filterItem.getKey())) {
							Collections.sort(entry.getValue(), new EventFilterItem.SortByName());
						}
						String allName = getString(R.string.Exhibitors_Fragment_Tab_All);
						if (filterItemItems != null) {
							// All is inserted at index 0 after sorting, so it always stays the
							// first choice.
							filterItemItems.add(0, new EventFilterItem(filterItem.getKey(), allName));
						}
					}
				}

				if (mSearchCriteria != null)
					mSearchCriteria.setEventFilters(items);

				Log.i("EventFilter", "finished");

			}
		}
	}

	/**
	 * Appends each value whose name is not yet in the list, comparing names exactly: events with
	 * ["Talk", "Workshop"] and then ["Talk"] give Talk and Workshop once each. Null or empty
	 * inputs add nothing.
	 */
	private void addItems(String key, ArrayList<FilterItem> filterItems, List<String> chopList) {
		if (filterItems != null && chopList != null && chopList.size() > 0)
			for (String event : chopList) {
				boolean filterItemExists = false;
				for (FilterItem filterItem : filterItems) {
					String name = filterItem.getName();

					if (!TextUtils.isEmpty(name)) {
						if (name.equals(event)) {
							filterItemExists = true;
						}

					}
				}
				if (!filterItemExists)
					filterItems.add(new EventFilterItem(key, event));
			}
	}


	/**
	 * Publishes the fragment's criteria to the application object before showing the dialog, and
	 * the dialog reports its selection back through onFilterActivated.
	 */
	private void showFilterDialog() {
		FragmentManager fm = getChildFragmentManager();

		MesseLeipzigApp fairApp = getFairApplication();
		if (fairApp != null) {
			fairApp.setSearchCriteria(mSearchCriteria);
			mFilterDialog = new FilterEventsFragmentDialog();
			mFilterDialog.setFilterListener(this);
			mFilterDialog.show(fm, mFilterDialog.getClass().getName());
		}
	}

	@Override
	public void onFilterActivated(ArrayList<FilterItem> eventFilterList) {
		eventFilter = eventFilterList;
		if (mSearchCriteria == null) {
			MesseLeipzigApp fairApp = getFairApplication();
			if (fairApp != null) {
				mSearchCriteria = fairApp.getSearchCriteria();
			}
		}
		if (mSearchCriteria != null) {
			mSearchCriteria.setActiveEventFilters(eventFilter);
			addFilterToBar(eventFilter);

			filter(true);
		}
	}

	/**
	 * A non-empty list shows the bar; the adapter is created only on the first such call and bound
	 * to that list, and later calls reattach the same adapter.
	 */
	public void addFilterToBar(ArrayList<FilterItem> eventFilter) {

		if (eventFilter != null && eventFilter.size() > 0) {
			this.eventFilter = eventFilter;

			mFilterBar.setVisibility(View.VISIBLE);

			if (mFilterAdapter == null) {
				int highlightColor = Color.BLACK;
				MesseLeipzigApp fairApp = getFairApplication();
				if (fairApp != null) {
					FairConfiguration fairConfiguration = fairApp.getFairConfiguration();
					if (fairConfiguration != null) {

						highlightColor = fairConfiguration.getHighlightColor();
					}
				}
				mFilterAdapter = new FilterRecyclerAdapter(this.eventFilter, highlightColor);
				// Removing a chip edits the shared filter list, hides the bar when it becomes
				// empty, then hands the list to the criteria and runs the filter again.
				mFilterAdapter.setOnDeleteFilterListener(new FilterRecyclerAdapter.OnDeleteFilterListener() {
					@Override
					public void onDeleteFilter(FilterItem item, int pos) {
						ArrayList<FilterItem> currentFilter = EventsAllFragment.this.eventFilter;
						if (mSearchCriteria != null && currentFilter != null) {
							if (currentFilter.contains(item) && mFilterAdapter != null) {
								// The index is taken before removal, so notifyItemRemoved gets the
								// chip's old position.
								int position = currentFilter.indexOf(item);

								currentFilter.remove(item);
								mFilterAdapter.notifyItemRemoved(position);

								if (currentFilter.size() == 0) {
									mFilterBar.setVisibility(View.GONE);
								}
							} else {
								addFilterToBar(currentFilter);
							}

							mSearchCriteria.setActiveEventFilters(EventsAllFragment.this.eventFilter);
							filter(true);
						}
					}
				});
			}

			mFilterRecyclerView.setAdapter(mFilterAdapter);

		} else {
			// A null or empty list hides the filter bar.
			mFilterBar.setVisibility(View.GONE);
		}

	}
}
