/*
 * Shows exhibitors loaded from the database for a shared SearchCriteria, with one randomly picked
 * premium exhibitor in a separate list above them, plus live text search, a sort dialog, a filter
 * dialog and a bar of removable filter tags. Every load goes through editList and DBTask:
 * onPreExecute completes the criteria, doInBackground queries DatabaseManager, and onPostExecute
 * rebuilds the adapter, picks the premium entry, restores selection and sort, then refreshes the
 * filter bar. The criteria object is published to the application, and any filter change reruns
 * editList. The constructor picks the mode: all exhibitors, the co-exhibitors of one main
 * exhibitor, or one product category. The last two hide the sort and filter buttons.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.ExhibitorInfoAdapter;
import com.misalia.messe.adapter.FilterRecyclerAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.SettingsManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.dialogs.FilterFragmentDialog;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.IParentFragment;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The fragment is its own click listener for both lists, its own focus listener for the search
 * field and its own scroll listener for the main list.
 */
public class ExhibitorsAllFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnFocusChangeListener,
		AbsListView.OnScrollListener {
	
	private InputMethodManager mSoftKeyboard;
	private ListView mPremiumExhibitorView;
	private StickyListHeadersListView mListView;
	private ExhibitorInfoAdapter mListAdapter;
	/**
	 * Stays -1 unless a tablet parent hands in a position to highlight after a reload.
	 */
	private int mTabletItemPosition = -1;
	/**
	 * True when the tablet parent reported a premium index, so the restored highlight goes to the
	 * premium list instead of the main list.
	 */
	private boolean mPremiumClick = false;
	private ActionBar actionBar;
	private SearchCriteria mSearchCriteria;
	private FilterFragmentDialog mFilterDialog;
	private FilterRecyclerAdapter mFilterRecyclerAdapter;
	/**
	 * Set by sortingAndSearch and cleared only in onCreate. While true, clicks read the item from
	 * the filtered adapter, because filtered positions no longer match mList.
	 */
	private boolean mSearchMode;
	/**
	 * mList is the unfiltered result of the latest load; mPremiumExhibitor holds the single
	 * premium entry on display.
	 */
	private ArrayList<ExhibitorMainData> mList, mPremiumExhibitor;
	/**
	 * Built only on the first load that returns rows. Later loads reuse it, so the premium pool
	 * does not follow filter changes.
	 */
	private ArrayList<ExhibitorMainData> mAllPremiumExhibitors;
	private Random mRandomItem;
	private EditText mSearchText;
	private View mEmptySearch;
	private FrameLayout mFrameLayout;
	private TextView mEmptyText;
	private LinearLayout mLayoutButton, mSortButton, mFilterButton;
	/**
	 * mSortId uses the 1-based SORT_BY_* values, while SortDialog works with 0-based item indexes.
	 * mScrollPosition is the last clicked main-list row, restored after a reload.
	 */
	private int mSortDirection, mLastFirstVisibleItem, mSortId, mTempSortDir, mScrollPosition;
	private ExhibitorInfoAdapter mPremiumAdapter;
	/**
	 * Whether the button bar is shown, so each hide or show animation runs once per change of
	 * scroll direction.
	 */
	private boolean visibility = true;
	/**
	 * Index into mAllPremiumExhibitors. -1 means none has been picked yet. Once set, the same
	 * premium exhibitor is shown on every reload.
	 */
	private int randomExhibitor = -1;
	private ProductCategoryData productCategory;
	private LinearLayout mActiveFilterLayout;
	private RecyclerView mActiveFilterRecyclerView;
	private ExhibitorMainData mainExhibitor;
	/**
	 * doNotshowButtons hides the button bar, turns off its scroll animation and skips saving
	 * filters in onPause.
	 */
	private boolean coExhibitor = false, doNotshowButtons;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private AsyncTask<Void, Void, ArrayList<ExhibitorMainData>> mDBTask;

	/**
	 * Sort ids start at 1, so mSortId - 1 gives the dialog item index (0 name, 1 location).
	 */
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_LOCATION = 2;

	/**
	 * Sort directions, passed unchanged to and from SortDialog.
	 */
	public static final int SORT_DEFAULT = 0;
	public static final int SORT_INVERSE = 1;

	public ExhibitorsAllFragment() {
		super();
	}
	
	/**
	 * Each call starts a fresh load. Only the newest task is kept for cancellation.
	 */
	public void editList(){
		mDBTask = new DBTask().execute();
	}

	/**
	 * Co-exhibitor mode: onCreate restricts the criteria to this exhibitor's identifier, and
	 * onResume adds its name to the tracked screen name.
	 */
	public ExhibitorsAllFragment(ExhibitorMainData mainExhibitor) {
		this.mainExhibitor = mainExhibitor;
		doNotshowButtons = true;
		coExhibitor = true;
	}

	/**
	 * Category mode: the criteria is restricted to this category. DBTask then skips loading the
	 * default category tree and the stored filters.
	 */
	public ExhibitorsAllFragment(ProductCategoryData productCategory) {
		this.productCategory = productCategory;
		doNotshowButtons = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every new instance starts sorted by name in default direction, with search mode off.
		mSortId = SORT_BY_NAME;
		mSortDirection = SORT_DEFAULT;
		mTempSortDir = mSortDirection;
		mSearchMode = false;

		if (mSearchCriteria == null) {
			mSearchCriteria = new SearchCriteria();
		}

		// Clears date and text so the criteria only selects exhibitors. DBTask later copies the
		// search field's text back in.
		mSearchCriteria.setSearchDate(null);
		mSearchCriteria.setSearchDate2(null);
		mSearchCriteria.setSearchText(null);
		mSearchCriteria.setSearchType(SearchCriteria.TYPE_EXHIBITOR);

		if (productCategory != null) {
			mSearchCriteria.setProductCategory(productCategory);
		}
		
		// Set to null outside co-exhibitor mode, so no main exhibitor restriction remains on the
		// criteria.
		mSearchCriteria.setMainExhibitorIdentifier(mainExhibitor != null?mainExhibitor.getIdentifier():null);

		// Publishes the criteria through the application object. showFilterDialog and onResume
		// publish it again.
		MesseLeipzigApp app = (MesseLeipzigApp) getActivity().getApplication();
		app.setSearchCriteria(mSearchCriteria);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_all_exhibitors, container, false);

		// On tablets a category screen gets its own action bar. Otherwise the action bar, the
		// selected position and the premium index come from the parent fragment.
		if (isTablet()) {
			if (productCategory != null) {
				ActionBar aBar = (ActionBar) fragmentView.findViewById(R.id.actionBar);
				aBar.setVisibility(View.VISIBLE);
				ActionBar.init(aBar, productCategory != null ? productCategory.getName() : null);
			} else {
				// The parent must implement IParentFragment, or this cast throws
				// ClassCastException.
				IParentFragment parentFragment = (IParentFragment) getParentFragment();
				actionBar = parentFragment.getActionBar();
				if (!((TabletActivity) getActivity()).isDashboardActive() && actionBar != null) {
					actionBar.showHomeButton(true);
				}
				// These values restore the highlight that showExhibitorDetails had when it
				// replaced the left fragment. A premium index of 0 or more also marks the
				// highlight as a premium click.
				mTabletItemPosition = parentFragment.getTabletItemPosition();
				randomExhibitor = parentFragment.getPremiumExhibitor();
				if (randomExhibitor >= 0) {
					mPremiumClick = true;
				}
			}
		} else {
			// On phones a category screen only changes the host activity when it is a
			// DashboardActivity.
			if (productCategory != null && getActivity() instanceof DashboardActivity) {
				((DashboardActivity) getActivity()).disableNavigationDrawer();
				((DashboardActivity) getActivity()).changeTitle(productCategory.getName());
			}
		}
		mFrameLayout = (FrameLayout) fragmentView.findViewById(R.id.listViewLayout); // Layout of list items

		mEmptySearch = fragmentView.findViewById(R.id.containerEmpty);
		mEmptySearch.setVisibility(View.GONE); // Layout with text which will appear when a search have no result
		mEmptyText = (TextView) mEmptySearch.findViewById(R.id.emptyText); // TextView with text

		mSearchText = (EditText) fragmentView.findViewById(R.id.inputSearch);
		mSoftKeyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mSearchText.addTextChangedListener(new TextWatcher() { // Listener to see changes in searchEditText

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Every keystroke refilters the current adapter. The list is not reloaded
						// from the database.
						sortingAndSearch(s);
					}
				});
		// Listener which will activate when the send action on the keyboard is pressed
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_SEND is consumed (returns true); every other action falls
				// through to default handling.
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sortingAndSearch(v.getText());
					mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mListView.requestFocus();
					result = true;
				}
				return result;
			}
		});
		mSearchText.setOnFocusChangeListener(this);

		mLayoutButton = (LinearLayout) fragmentView.findViewById(R.id.btnLayout); // Layout of buttons
		// Only the container is hidden. The buttons inside are still found and wired below, so the
		// code below needs no null checks.
		if (doNotshowButtons) {
			mLayoutButton.setVisibility(View.GONE);
		}

		mFilterButton = (LinearLayout) mLayoutButton.findViewById(R.id.filterBtn);
		mFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		
		mSortButton = (LinearLayout) mLayoutButton.findViewById(R.id.sortBtn);
		mSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortDialog();
				// Moving focus to the sort button takes it from the search field, which also
				// triggers onFocusChange.
				mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				v.requestFocus();
			}
		});
		
		mRandomItem = new Random();

		mPremiumExhibitorView = (ListView) fragmentView.findViewById(R.id.premiumExhibitor);
		mPremiumExhibitorView.setOnItemClickListener(this);

		mListView = (StickyListHeadersListView) fragmentView.findViewById(R.id.list);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);

		mActiveFilterLayout = (LinearLayout) fragmentView.findViewById(R.id.filter_bar);
		mActiveFilterRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.filter_tag_list);
		mActiveFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		mActiveFilterRecyclerView.setHasFixedSize(false);

		// The adapter field outlives the view, so a recreated view reuses the loaded data instead
		// of querying again. Only the first view starts a load.
		if (mListAdapter != null) {
			mListView.setAdapter(mListAdapter);
			updateActiveFilters();
		} else {
			editList();
		}

		return fragmentView;
	}
	
	@Override
	public void onDestroy() {
		if(mDBTask != null){
			// A cancelled AsyncTask does not run onPostExecute, so a load that finishes late does
			// not touch a destroyed view.
			mDBTask.cancel(true);
			mDBTask = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus hides the keyboard and sends focus to the list, so the search field does
		// not take it back.
		if (!hasFocus) {
			mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mListView.requestFocus();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores clicks that arrive while the fragment is not resumed, for example during a
		// transition.
		if (!isResumed()) {
			return;
		}

		boolean premium = false;
		ExhibitorMainData exhibitor;

		// The two lists are told apart by their view ids.
		if (parent.getId() == mPremiumExhibitorView.getId()) {
			premium = true;
		}

		if (mSearchMode) {
			exhibitor = (ExhibitorMainData) parent.getItemAtPosition(position);
		} else {
			if (premium) {
				exhibitor = mPremiumExhibitor.get(position);
			} else {
				exhibitor = mList.get(position);
				// Only main-list clicks are remembered for restoring the scroll position after a
				// reload.
				mScrollPosition = position;
			}
		}

		showExhibitorDetails(exhibitor, premium, position);
		mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	@Override
	public void showExhibitorDetails(final ExhibitorMainData exhibitor) {
		// Looks up the position in the adapter; it is -1 when no adapter exists yet.
		showExhibitorDetails(exhibitor, false, mListAdapter != null ? mListAdapter.getPosition(exhibitor) : -1);
	}

	private void showExhibitorDetails(ExhibitorMainData exhibitor, boolean premium, final int position) {

		dismissProgressDialog();

		// A category screen on a tablet shows details in the right container, putting the
		// exhibitor into the application for the detail fragment. All other cases use the base
		// class.
		if (productCategory != null && isTablet()) {
			getFairApplication().exhibitor = exhibitor;

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment detailRootFragment;
			String tag;
			if (isTablet()) {
				detailRootFragment = new ExhibitorsDetailRootFragmentTablet(true);
				tag = detailRootFragment.getClass().getName();
				ft.replace(R.id.rightContainer, detailRootFragment, tag);
			} else {
				detailRootFragment = new ExhibitorsDetailRootFragment();
				tag = detailRootFragment.getClass().getName();
				ft.replace(R.id.frame_container, detailRootFragment, tag);
			}

			ft.addToBackStack(null);
			ft.commit();
		} else {
			super.showExhibitorDetails(exhibitor);
		}

		// A premium click highlights the premium row and passes Integer.MIN_VALUE to the main
		// adapter in place of a position, a value no list position can take.
		if (isTablet()) {
			if (premium) {
				mPremiumAdapter.setSelection(position);
				mListAdapter.setSelection(Integer.MIN_VALUE);
			} else {
				mListAdapter.setSelection(position);
				mListView.setSelection(position);
			}

			// With the dashboard active, the left pane is replaced by an ExhibitorsFragment that
			// receives this fragment, the clicked position and, for premium clicks, the chosen
			// premium index.
			if (((TabletActivity) getActivity()).isDashboardActive()) {
				ExhibitorsFragment replacementFragment;
				if (premium) {
					replacementFragment = new ExhibitorsFragment(this, position, randomExhibitor);
				} else {
					replacementFragment = new ExhibitorsFragment(this, position);
				}
				((TabletActivity) getActivity()).replaceLeftFragment(replacementFragment);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws the existing rows when the user returns; nothing is reloaded here.
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}

		if (mSearchCriteria == null) {
			mSearchCriteria = new SearchCriteria();
		}

		// Same reset as onCreate. The search text is cleared in the criteria even if the field
		// still holds text.
		mSearchCriteria.setSearchDate(null);
		mSearchCriteria.setSearchDate2(null);
		mSearchCriteria.setSearchText(null);
		mSearchCriteria.setSearchType(SearchCriteria.TYPE_EXHIBITOR);

		MesseLeipzigApp.getInstance().setSearchCriteria(mSearchCriteria);

		// Reattaches the premium adapter, because the view may have been recreated since
		// addPremiumExhibitor ran.
		if (mPremiumExhibitorView != null && mPremiumAdapter != null) {
			mPremiumAdapter.setShowFavorites(true);
			mPremiumAdapter.notifyDataSetChanged();
			mPremiumExhibitorView.setAdapter(mPremiumAdapter);
		}
		if(coExhibitor){
			// coExhibitor is set only by the constructor that also stores mainExhibitor, so
			// getName has an object here.
			trackScreen(getString(R.string.Tracking_ExhibitorsCoExh)+" - "+ this.mainExhibitor.getName());
		} else {
			trackScreen(getString(R.string.Tracking_ExhibitorsAllFragment));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (mListAdapter != null) {
			// Resets the adapter filter with a null constraint and no listener, so the
			// empty-result view is not toggled while pausing.
			mListAdapter.getFilter().filter(null, null);
		}

		// Only the full exhibitor screen saves its active filters, per fair id under
		// "exhibitor_filter_bar". DBTask.onPreExecute reads them back.
		if (!doNotshowButtons) {

			MesseLeipzigApp app = MesseLeipzigApp.getInstance();

			if (app != null) {

				SettingsManager settingsManager = app.getSettingsManager();
				FairConfiguration configuration = app.getFairConfiguration();

				if (mSearchCriteria != null && configuration != null) {
					settingsManager.storeFilters("exhibitor_filter_bar",
							configuration.getApiFairId(), mSearchCriteria.getActiveExhibitorFilter());
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (doNotshowButtons) {
			return;
		}
		// Both animations use the bar's current height: one slides it down out of view, the other
		// slides it back up.
		TranslateAnimation animate = new TranslateAnimation(0, 0, 0, mLayoutButton.getHeight());
		animate.setDuration(350);
		animate.setFillAfter(true);

		TranslateAnimation animate2 = new TranslateAnimation(0, 0, mLayoutButton.getHeight(), 0);
		animate2.setDuration(350);
		animate2.setFillAfter(true);

		// Scroll Down
		if (mLastFirstVisibleItem < firstVisibleItem && visibility == true) {
			mLayoutButton.startAnimation(animate);
			mLayoutButton.setVisibility(View.GONE);
			mFilterButton.setEnabled(false);
			mSortButton.setEnabled(false);
			visibility = false;
		}

		// Scroll Up
		if (mLastFirstVisibleItem > firstVisibleItem && visibility == false) {
			if (!animate.hasStarted()) {
				mLayoutButton.startAnimation(animate2);
				mLayoutButton.setVisibility(View.VISIBLE);
				mFilterButton.setEnabled(true);
				mSortButton.setEnabled(true);
				visibility = true;
			}
		}
		// Saved for the next call's direction check.
		mLastFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change of scroll state hides the keyboard and moves focus to the list.
		mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		mListView.requestFocus();
	}

	/**
	 * Rebuilds the premium list with exactly one entry. The caller makes sure
	 * mAllPremiumExhibitors is not empty.
	 */
	private void addPremiumExhibitor() {
		if (mPremiumExhibitor == null) {
			mPremiumExhibitor = new ArrayList<ExhibitorMainData>();
		} else if (mPremiumExhibitor.size() >= 1) {
			mPremiumExhibitor = new ArrayList<ExhibitorMainData>();
		}
		if (randomExhibitor < 0) {
			randomExhibitor = 0;
			if (null != mRandomItem) {
				// nextInt(size) gives 0 to size-1. With 4 premium exhibitors the index is 0 to 3,
				// and it is kept afterwards.
				randomExhibitor = mRandomItem.nextInt(this.mAllPremiumExhibitors.size());
			}
		}

		mPremiumExhibitor.add(this.mAllPremiumExhibitors.get(randomExhibitor));
		mPremiumAdapter = new ExhibitorInfoAdapter(getActivity(), mPremiumExhibitor);
		mPremiumAdapter.setShowFavorites(true);
		mPremiumAdapter.notifyDataSetChanged();
		mPremiumExhibitorView.setAdapter(mPremiumAdapter);
	}

	private void hideEmptySearch() {
		mEmptySearch.setVisibility(View.GONE);
		mFrameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Needs an adapter and an attached fragment, since getString needs a context. The tracking
	 * label is built from the sort id and, for reverse order, a suffix.
	 */
	private void onSort() {
		if (mListAdapter != null && isAdded()) {
			String underTab = getString(R.string.Tracking_Sort);
			switch (mSortId) {
			case SORT_BY_NAME:
				underTab += getString(R.string.Tracking_Sort_ByName);
				if (mSortDirection == SORT_INVERSE) {
					underTab += getString(R.string.Tracking_Sort_Reverse);
					mListAdapter.sort(ExhibitorMainData.SortByName.INVERSE, SORT_BY_NAME);
				} else if (mSortDirection == SORT_DEFAULT) {
					mListAdapter.sort(ExhibitorMainData.SortByName.DEFAULT, SORT_BY_NAME);
				}
				break;
			case SORT_BY_LOCATION:
				underTab += getString(R.string.Tracking_Sort_ByLocation);
				if (mSortDirection == SORT_INVERSE) {
					underTab += getString(R.string.Tracking_Sort_Reverse);
					mListAdapter.sort(ExhibitorMainData.SortByLocation.INVERSE, SORT_BY_LOCATION);
				} else if (mSortDirection == SORT_DEFAULT) {
					mListAdapter.sort(ExhibitorMainData.SortByLocation.DEFAULT, SORT_BY_LOCATION);
				}
				break;
			}
			trackClick(getString(R.string.Tracking_ExhibitorsAllFragment), underTab);
		}
	}

	/**
	 * Tablets use a different empty-state icon. The list container is hidden while the message
	 * shows.
	 */
	private void showEmptySearch() {

		String string = getString(R.string.EmptyExhibitors);
		mEmptyText.setText(string);

		Drawable icon;
		if (isTablet()) {
			icon = getResources().getDrawable(R.drawable.ic_empty_profile_tablet);
		} else {
			icon = getResources().getDrawable(R.drawable.ic_empty_profile);
		}
		mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		mEmptySearch.setVisibility(View.VISIBLE);
		mFrameLayout.setVisibility(View.GONE);
	}

	private void showFilterDialog() {
		getFragmentManager();
		// Publishes the criteria again before the dialog opens. The result comes back through
		// onFilterSet or onFilterCanceled.
		MesseLeipzigApp app = (MesseLeipzigApp) getActivity().getApplication();
		app.setSearchCriteria(mSearchCriteria);
		mFilterDialog = new FilterFragmentDialog();
		
		showFilterFragmentDialog(mFilterDialog, this);
	}
	
	private void showSortDialog(){
		
		trackScreen( getString(R.string.Tracking_SortDialog));

		final List<String> items = new ArrayList<String>();
		items.add(getString(R.string.Sort_Item_Name));
		items.add(getString(R.string.Sort_Item_Location));

		// Shifts SORT_BY_NAME and SORT_BY_LOCATION (1 and 2) to dialog indexes 0 and 1.
		final SortDialog sortDialog = new SortDialog(getActivity(), items, mSortId - 1, mSortDirection);
		sortDialog.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					mSortDirection = sortDialog.getSortDirection();
					// Shifts the dialog index back to a SORT_BY_* value.
					mSortId = sortDialog.getSortId() + 1;
					onSort();
					mListAdapter.notifyDataSetChanged();

					// After sorting, any non-empty search text is applied again, so the filtered
					// rows come from the newly sorted list.
					CharSequence s = mSearchText.getText().toString();
					if (!s.equals("")) {
						sortingAndSearch(s);
					}
				}
			}
		});
		sortDialog.show();
	}
	
	protected void sortingAndSearch(CharSequence s) {
		mSearchMode = true;
		if (null != mListAdapter) {
			// The adapter gets the current sort settings and criteria before filtering. Results
			// arrive asynchronously in the listener.
			mListAdapter.setSearchCriterias(mSortId, mSortDirection, mSearchCriteria);
			mListAdapter.getFilter().filter(s, new Filter.FilterListener() {
				@Override
				public void onFilterComplete(int count) {
					// The listener can fire after the fragment has been detached, so it only
					// touches views while the fragment is added.
					if (isAdded()) {
						if (count == 0) {
							showEmptySearch();
						} else {
							hideEmptySearch();
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onFilterSet(boolean active) {
		editList();
		updateFilterButton(active);
	}
	
	@Override
	public void onFilterCanceled() {
	}

	/**
	 * When active, tints the icon with the fair's navigation foreground color using MULTIPLY and
	 * shows the "filtered" label. Otherwise it clears the tint.
	 */
	private void updateFilterButton(boolean active){
		if(mFilterButton != null){
			if(active){
				ImageView filterIcon = (ImageView) mFilterButton.findViewById(R.id.filterSymbol);
				filterIcon.setColorFilter(getFairApplication().getFairConfiguration().getNavigationForegroundColor(), PorterDuff.Mode.MULTIPLY);
				TextView filterText = (TextView) mFilterButton.findViewById(R.id.filterBtnText);
				filterText.setText(R.string.Exhibitors_Fragment_Button_Filtered);
			} else {
				ImageView filterIcon = (ImageView) mFilterButton.findViewById(R.id.filterSymbol);
				filterIcon.setColorFilter(null);
				TextView filterText = (TextView) mFilterButton.findViewById(R.id.filterBtnText);
				filterText.setText(R.string.Exhibitors_Fragment_Button_Filter);
			}
		}
	}
	
	/**
	 * Shows one removable tag per active filter and hides the bar when there are none or there is
	 * no criteria.
	 */
	private void updateActiveFilters() {
		if (mSearchCriteria != null) {
			final ArrayList<FilterItem> filters = mSearchCriteria.getActiveExhibitorFilter();
			if (filters != null && !filters.isEmpty()) {
				mFilterRecyclerAdapter = new FilterRecyclerAdapter(filters, getHighlightColor());
				mFilterRecyclerAdapter.setOnDeleteFilterListener(new FilterRecyclerAdapter.OnDeleteFilterListener() {
					@Override
					public void onDeleteFilter(FilterItem item, int position) {
						// A hall tag resets the hall filter. Any other tag is matched by
						// identifier against the root category's subcategories.
						if (item.isHall()) {
							mSearchCriteria.resetFilterByHall();
						} else {
							ProductCategoryData root = mSearchCriteria.getProductCategory();
							ProductCategoryData current;
							if(root.getSubCategories() != null && !root.getSubCategories().isEmpty()){
								current = null;
								for(ProductCategoryData tmp: root.getSubCategories()){
									if(!TextUtils.isEmpty(tmp.getIdentifier()) && tmp.getIdentifier().equals(item.getKey())){
										current = tmp;
										break;
									}
								}
								// Deselects the matching subcategory and drops its id. For
								// example, deleting A when A and B are selected leaves one
								// selected and the root is set again; deleting B afterwards leaves
								// zero, so the whole root is selected.
								if(current != null){
									current.deselect();
									mSearchCriteria.getProductCategoryIds().remove(item.getKey());
								}
								if(root.getSelectedCount() == 0){
									root.select();
								} else {
									mSearchCriteria.setProductCategory(root);
								}
							}
						}
						// Removes the tag, reloads the list and updates the button from the
						// remaining tags.
						filters.remove(position);
						editList();
						updateFilterButton(!filters.isEmpty());
					}
				});
				updateFilterButton(!filters.isEmpty());
				mActiveFilterRecyclerView.setAdapter(mFilterRecyclerAdapter);
				mActiveFilterLayout.setVisibility(View.VISIBLE);
			} else {
				updateFilterButton(false);
				mActiveFilterLayout.setVisibility(View.GONE);
			}
		} else {
			updateFilterButton(false);
			mActiveFilterLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * One-shot: the advertised exhibitor is cleared from the application before its details open,
	 * so it is shown only once.
	 */
	private void showAdExhibitor() {
		ExhibitorMainData mStoredExhibitor = MesseLeipzigApp.getInstance().advertiseExhibitor;
		if (mStoredExhibitor != null) {
			MesseLeipzigApp.getInstance().advertiseExhibitor = null;
			showExhibitorDetails(mStoredExhibitor);
		}
	}
	
	private class DBTask extends AsyncTask<Void, Void, ArrayList<ExhibitorMainData>> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.progressExhibitor);
			// Without a category, it loads the exhibitor category tree and restores the saved
			// filters for this fair. This database read runs on the UI thread.
			if (mSearchCriteria != null && mSearchCriteria.getProductCategory() == null) {
				mSearchCriteria.setProductCategory(getDatabaseManager().selectProductCategoriesExhibitor());
				if (getFairApplication() != null && getFairApplication().getFairConfiguration() != null) {
					SettingsManager settingsManager = getFairApplication().getSettingsManager();
					mSearchCriteria.setExhibitorFilters(settingsManager.getFilterItems(
							"exhibitor_filter_bar", getFairApplication()
									.getFairConfiguration().getApiFairId()));
				}
			}

			// Copies the field's text into the criteria so the query applies it; an empty field
			// clears it.
			if (mSearchText != null && !TextUtils.isEmpty(mSearchText.getText())) {
				mSearchCriteria.setSearchText(mSearchText.getText().toString());
			} else {
				mSearchCriteria.setSearchText(null);
			}
			
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ExhibitorMainData> doInBackground(Void... params) {
			// Returns an empty list when there is no criteria or no database manager. The
			// HashMap's value order is not fixed, so onPostExecute sorts afterwards.
			ArrayList<ExhibitorMainData> list = new ArrayList<ExhibitorMainData>();
			HashMap<?, ExhibitorMainData> exhibitors = null;
			DatabaseManager dManager = getDatabaseManager();

			if (mSearchCriteria != null && dManager != null) {
				exhibitors = dManager.selectExhibitors(mSearchCriteria);
				// The query result is also stored in the criteria.
				mSearchCriteria.setResultExhibitors(new ArrayList<>(exhibitors.values()));
			}

			if (exhibitors != null) {
				list.addAll(exhibitors.values());
			}

			return list;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final ArrayList<ExhibitorMainData> exhibitors) {

			// Each load builds a new adapter, which drops any earlier text filter and highlight.
			mListAdapter = new ExhibitorInfoAdapter(getActivity(), exhibitors);
			mListAdapter.setShowFavorites(true);
			mListAdapter.notifyDataSetChanged();
			mListView.setAdapter(mListAdapter);

			mList = exhibitors;

			// With no rows, the criteria's result is cleared and the premium, selection and sort
			// steps are skipped.
			if (mList == null || mList.size() == 0) {
				if (mSearchCriteria != null) {
					mSearchCriteria.setResultExhibitors(null);
				}
			} else {
				// The premium pool is collected from the first non-empty result only. With no
				// premium exhibitors the premium list is hidden.
				if (mAllPremiumExhibitors == null) {
					mAllPremiumExhibitors = new ArrayList<ExhibitorMainData>();

					for (int i = 0; i < mList.size(); i++) {
						if (mList.get(i).isPremium() == true) {
							Log.i("Premium", mList.get(i).getName());
							mAllPremiumExhibitors.add(mList.get(i));
						}
					}
					if (mAllPremiumExhibitors.size() > 0) {
						addPremiumExhibitor();
					} else {
						mPremiumExhibitorView.setVisibility(View.GONE);
					}
				}
				// Restores the highlight handed in by the tablet parent to whichever list was
				// clicked.
				if (isTablet() && mTabletItemPosition >= 0) {
					if (mPremiumClick) {
						mPremiumExhibitorView.setSelection(mTabletItemPosition);
						mPremiumAdapter.setSelection(mTabletItemPosition);
					} else {
						mListView.setSelection(mTabletItemPosition);
						mListAdapter.setSelection(mTabletItemPosition);
					}
				}
				// Sorts after every load. A remembered scroll position greater than 0 is then
				// restored, since row 0 is already at the top.
				onSort();
				if (mScrollPosition > 0) {
					mListView.setSelection(mScrollPosition);
				}
			}
			
			// The filter bar and progress dialog are updated first. Any advertised exhibitor's
			// details open last, after the list is ready.
			updateActiveFilters();
			dismissProgressDialog();
			showAdExhibitor();
		}

	}
}
