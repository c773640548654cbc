/*
 * Shows the exhibitors of one hall, taken from the application's hall data, in a sticky-header
 * list with a search box, a filter button, a sort button and a one-row list above it for a single
 * premium exhibitor. onCreate builds a SearchCriteria limited to that hall and stores it on the
 * application. onCreateView wires the views and starts DBTask, which queries the database on a
 * background thread; its onPostExecute builds the list adapter, applies the current sort through
 * onSort and picks the premium exhibitor through addPremiumExhibitor. Search text, the sort dialog
 * and the filter dialog all feed back through sortingAndSearch, onSort and onFilterSet. On
 * tablets, a click fills the right pane with details and the left pane with a new instance of this
 * fragment that carries the clicked position, so that row is selected again once its query
 * finishes.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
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
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.ExhibitorInfoAdapter;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.dialogs.FilterFragmentDialog;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ExhibitorsHallDetailsFragment extends BaseFragment implements View.OnClickListener , AdapterView.OnItemClickListener {
	/**
	 * Sort ids are 1-based; showSortDialog shifts them by one because the dialog counts its items
	 * from 0.
	 */
	private static final int SORT_DEFAULT = 0;
	private static final int SORT_BY_NAME = 1;
	private static final int SORT_BY_LOCATION = 2;
	
	/**
	 * Direction value for the reversed order, compared against mSortDirection; SORT_DEFAULT is the
	 * normal order.
	 */
	private static final int SORT_INVERSE = 1;
	
	/**
	 * -1 means no row to restore. A value of 0 or more is the row selected in onPostExecute, and
	 * it makes the back arrow in onClick rebuild the hall list panes.
	 */
	private int tabletItemPosition = -1;
	private boolean back = false;
	
	private int mSortId;
	private int mSortDirection;
	private int mTempSortDir;
	
	private HallData mHallData = null;
	
	/**
	 * Full query result in sort order; unfiltered positions index into it.
	 */
	private ArrayList<ExhibitorMainData> mList;
	/**
	 * Holds exactly the one premium exhibitor shown in mPremiumExhibitorView, so its click
	 * position is 0.
	 */
	private ArrayList<ExhibitorMainData> mPremiumExhibitor;
	/**
	 * Every premium exhibitor from the first successful query, collected once per instance.
	 */
	private ArrayList<ExhibitorMainData> mAllPremiumExhibitors;
	
	private ExhibitorInfoAdapter mListAdapter;
	private ExhibitorInfoAdapter mPremiumAdapter;
    private StickyListHeadersListView mListView;
	private ListView mPremiumExhibitorView;
	
	
	private LinearLayout mLayoutButton;
	private LinearLayout mFilterButton;
	private LinearLayout mSortButton;
	private FilterFragmentDialog mFilterDialog;
	
	/**
	 * Becomes true on the first search text change; from then on clicks read the item from the
	 * adapter, because filtered positions no longer match mList.
	 */
	private boolean 			mSearchMode;
	private SearchCriteria 		mSearchCriteria;
	private InputMethodManager 	mSoftKeyboard;
	/**
	 * Also acts as a guard in onCreateView, so a recreated view reuses the loaded adapter instead
	 * of querying again.
	 */
	private AsyncTask<Void, Void, ArrayList<ExhibitorMainData>> mDBTask;
	private EditText mSearchText;
	private int backPosition;
	private Random mRandomItem;
	/**
	 * Index into mAllPremiumExhibitors; -1 asks addPremiumExhibitor to pick one at random, and a
	 * passed-in value keeps the same premium exhibitor across new instances.
	 */
	private int randomExhibitor = -1;
	
	/**
	 * True when the row to restore belongs to the premium list rather than the main list.
	 */
	private boolean mPremiumClick = false;
	
	
	/**
	 * No-argument constructor; the framework needs it to recreate a fragment.
	 */
	public ExhibitorsHallDetailsFragment(){}
	
	public  ExhibitorsHallDetailsFragment(int tabletPosition,boolean back){
		tabletItemPosition = tabletPosition;
		this.back = back;
	}
	/**
	 * Used after a premium click, so the new instance shows the same premium exhibitor and
	 * restores its selection.
	 */
	public  ExhibitorsHallDetailsFragment(int tabletPosition,boolean back, int premiumPosition){
		tabletItemPosition = tabletPosition;
		this.back = back;
		randomExhibitor = premiumPosition;
	}

	/**
	 * Handles the tablet action-bar back arrow, which is only wired up when back is true.
	 */
	@Override
	public void onClick(View v) {
		// With a row position, the right pane gets a fresh hall fragment and the left pane the
		// hall list at backPosition. The flag is cleared so that the next item click replaces the
		// left pane again.
		if (tabletItemPosition >= 0) {					
			ExhibitorsHallDetailsFragment fragment = new ExhibitorsHallDetailsFragment();
			ExhibitorsHallsFragment fragmentHalls = new ExhibitorsHallsFragment();
			ExhibitorsFragment fragmentHallList =new ExhibitorsFragment(fragmentHalls, backPosition);
			((TabletActivity)getActivity()).replaceRightFragment(fragment);
			((TabletActivity)getActivity()).replaceLeftFragment(fragmentHallList);
			TabletActivity.hallDetailsLeftVisibiliy = false;
		}else{
			((TabletActivity)getActivity()).backPress();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hall data must already be set on the application; without it the fair restarts and this
		// activity closes before any field is set.
		mHallData = getFairApplication().hallData;
		
		if (mHallData == null) {
			restartFair();
			getActivity().finish();
			return;
		}

		mSortId = SORT_BY_NAME;
		mSortDirection = SORT_DEFAULT;
		mTempSortDir = mSortDirection;
		mSearchMode = false;
		// Criteria are built once per instance: limited to this hall, no dates or text, exhibitor
		// type. They are then published on the application so the filter dialog edits this same
		// object.
		if (mSearchCriteria == null) {
			mSearchCriteria = new SearchCriteria();	
			if (mHallData != null) {
				mSearchCriteria.setHallID(mHallData.getIdentifier(), true);
			}
			mSearchCriteria.setSearchDate(null);
			mSearchCriteria.setSearchDate2(null);
			mSearchCriteria.setSearchText(null);	
			mSearchCriteria.setSearchType(SearchCriteria.TYPE_EXHIBITOR);
			((MesseLeipzigApp)getActivity().getApplication()).setSearchCriteria(mSearchCriteria);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		String title = "";
		if (mHallData != null) {
			title = mHallData.getName();
		}

		if (isTablet()) {
			rootView = inflater.inflate(R.layout.fragment_all_exhibitors_tablet, container, false);
			ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, title);
			if (back) {
				actionBar.setLeftImage(R.drawable.ic_ac_back);
				actionBar.getLeftImageView().setOnClickListener(this);
			}
			// Only the three-argument constructor sets randomExhibitor, so a value of 0 or more
			// means the position passed in belongs to the premium list.
			if (randomExhibitor >= 0) mPremiumClick = true;
		} else {
			rootView = inflater.inflate(R.layout.fragment_all_exhibitors, container, false);
			((DashboardActivity)getActivity()).changeTitle(title);
			((DashboardActivity)getActivity()).disableNavigationDrawer();
		}
		
		
	    mSearchText = (EditText) rootView.findViewById(R.id.inputSearch);
	    mSoftKeyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Every keystroke re-filters the list through sortingAndSearch.
		mSearchText.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				sortingAndSearch(cs);
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
		// The send key searches, hides the keyboard and moves focus to the list; the true return
		// value consumes the action.
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		   @Override
		   public boolean onEditorAction(TextView txt, int actionId, KeyEvent event) {  	
		      boolean processed = false;
		      if (actionId == EditorInfo.IME_ACTION_SEND) {
		         sortingAndSearch(txt.getText());
		         mSoftKeyboard.hideSoftInputFromWindow(txt.getWindowToken(), 0);
		         mListView.requestFocus();
		         processed = true;
		      }
		      return processed;
		   }
		});
		
		// The sort button is hidden while the search box has focus and shown again when focus
		// leaves it.
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			   @Override
			   public void onFocusChange(View v, boolean hasFocus) {  	
				      if (hasFocus) {
				    	  mSortButton.setVisibility(View.GONE);				    	  
				      } else {
				    	  mSortButton.setVisibility(View.VISIBLE);
					}
			    }
			});
		
		mLayoutButton = (LinearLayout) rootView.findViewById(R.id.btnLayout);
		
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
				mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
			    v.requestFocus();  	
			}
		});
		
		// Devices at Gingerbread MR1 or older get a solid grey background on the sort button.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			mSortButton.setBackgroundColor(Color.parseColor("#808080"));
		
		mRandomItem = new Random();
		
		mPremiumExhibitorView = (ListView)rootView.findViewById(R.id.premiumExhibitor);
		mPremiumExhibitorView.setOnItemClickListener(this);
		mListView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		// Any scroll hides the keyboard. Scrolling down slides the button bar away, and scrolling
		// up brings it back, judged by the first visible index: 3 to 5 hides it, 5 to 4 shows it.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// visibility tracks the bar state so the animation runs only once per change of
			// direction.
			private boolean visibility = true;
			private int mLastFirstVisibleItem;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				 mListView.requestFocus();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
                	
                // Both animations travel the bar's current height and keep their end position
                // through setFillAfter.
                TranslateAnimation outAnimation = new TranslateAnimation(0, 0, 0, mLayoutButton.getHeight());
                outAnimation.setDuration(350);
                outAnimation.setFillAfter(true);
              
                TranslateAnimation inAnimation = new TranslateAnimation(0, 0, mLayoutButton.getHeight(), 0);
                inAnimation.setDuration(350);
                inAnimation.setFillAfter(true);
                
				if ( mLastFirstVisibleItem < firstVisibleItem ) {
					if (visibility) {						
				        mLayoutButton.startAnimation(outAnimation);
				        mLayoutButton.setVisibility(View.GONE);
				        // The sort button is disabled while the bar is hidden, so it cannot react
				        // there.
				        mSortButton.setEnabled(false);
				        visibility = false;
					}
                }
                if ( mLastFirstVisibleItem > firstVisibleItem ) {
            		if (!visibility){
		            	if (!outAnimation.hasStarted()) {
			                mLayoutButton.startAnimation(inAnimation);
			                mLayoutButton.setVisibility(View.VISIBLE);
		                    mSortButton.setEnabled(true);
			                visibility = true;
		            	}
		            }
                }
                mLastFirstVisibleItem = firstVisibleItem;
			}
		});
		
		mListView.setOnItemClickListener(this);
		// When the view is recreated after a load, the existing adapter is reattached.
		if (mListAdapter != null)
			mListView.setAdapter(mListAdapter);
		// Only the first view creation starts a query; later queries come from onFilterSet.
		if (mDBTask == null) {
			mDBTask = new DBTask().execute();
		}
		
		rootView.requestFocus();
		return rootView;
	}
	
	
	@Override 
	public void onDestroy() {
		// Cancels a running query so its onPostExecute does not touch views of a destroyed
		// fragment.
		if (mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
	    // Clicks that arrive while the fragment is not resumed are ignored.
	    if(!isResumed()) return;
		boolean isPremium = false;
		// The two lists share this listener, so the clicked list is told apart by its view id.
		if(adapter.getId() == mPremiumExhibitorView.getId()) 
				
			isPremium = true;
		
		// In search mode the position refers to the filtered adapter, so the item comes from the
		// adapter; otherwise it indexes mPremiumExhibitor or mList directly.
		if (mSearchMode) {
			getFairApplication().exhibitor = (ExhibitorMainData)adapter.getItemAtPosition(position);
		} else {
			if(isPremium) getFairApplication().exhibitor = mPremiumExhibitor.get(position);
			else getFairApplication().exhibitor  = mList.get(position);
		}
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		BaseFragment fragment = null;
		if (isTablet()) fragment = new ExhibitorsDetailRootFragmentTablet();
		else fragment = new ExhibitorsDetailRootFragment();
		
		
		// Highlights the clicked row and clears the other list's highlight with Integer.MIN_VALUE,
		// a position no row has.
		if (isTablet()) {
			if(isPremium) {
				mPremiumAdapter.setSelection(position);
				mListAdapter.setSelection(Integer.MIN_VALUE);
			} else {
				mListAdapter.setSelection(position);
				if(mPremiumAdapter != null) mPremiumAdapter.setSelection(Integer.MIN_VALUE);
			}
		
			// In search mode the item's index in the full mList is passed, because the new
			// instance reloads unfiltered; indexOf gives -1 if it is missing, which means no row
			// is restored.
			ExhibitorsHallDetailsFragment listFragment;
			if(isPremium)
				listFragment = new ExhibitorsHallDetailsFragment(position, true, randomExhibitor);
			else
				listFragment = new ExhibitorsHallDetailsFragment(mSearchMode ? mList.indexOf(getFairApplication().exhibitor) : position, true);
			
			listFragment.setBackPosition(backPosition);
			((TabletActivity)getActivity()).replaceRightFragment(fragment);
			// The static flag is shared across instances, so the left pane is replaced only on the
			// first click after it was cleared.
			if (!TabletActivity.hallDetailsLeftVisibiliy) {
				((TabletActivity)getActivity()).replaceLeftFragment(listFragment);
				TabletActivity.hallDetailsLeftVisibiliy = true;
			}
		} else {
			// On phones the details replace this fragment and stay on the back stack, so back
			// returns here.
			transaction.replace(R.id.frame_container, fragment, fragment.getClass().getName());
			transaction.addToBackStack(null);
			transaction.commit();
		}

		mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rows are redrawn on return so they reflect the current data, including favorites.
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
		
		if (mPremiumExhibitorView != null && mPremiumAdapter != null) {
			mPremiumAdapter.setShowFavorites(true);
			mPremiumAdapter.notifyDataSetChanged();
			mPremiumExhibitorView.setAdapter(mPremiumAdapter);
		}
		
		if (mHallData != null) {
			// The screen name is the hall tracking prefix followed by the hall number.
			trackScreen(getString(R.string.Tracking_ExhibitorsHall) +  mHallData.getHallNumber());
		}
	}
	
	/**
	 * Loads the hall's exhibitors for mSearchCriteria off the main thread and builds the adapters
	 * on the main thread.
	 */
	private class DBTask extends AsyncTask<Void, Void, ArrayList<ExhibitorMainData>> {

		@Override
		protected ArrayList<ExhibitorMainData> doInBackground(Void... params) {
			final ArrayList<ExhibitorMainData> items = new ArrayList<ExhibitorMainData>();
			HashMap temp = null;
			
			if (mSearchCriteria != null) {
				// The query returns a map; its values are copied into the criteria's result list
				// and into the returned list, in map order until onSort reorders them.
				temp = getDatabaseManager().selectExhibitors(mSearchCriteria);
				mSearchCriteria.setResultExhibitors(new ArrayList<ExhibitorMainData>(temp.values()));
			}
			if (temp != null)
				items.addAll(temp.values());
			return items;
			}
		
		@Override
		protected void onPreExecute() {
			// The progress dialog opens before the background work starts and closes in
			// onPostExecute.
			showProgressDialog(R.string.progressExhibitor);
			super.onPreExecute();
		}		
		
		@Override
		protected void onPostExecute(ArrayList<ExhibitorMainData> result) {
			dismissProgressDialog();
			// An empty result clears the stored result items and shows an empty list.
			if (result == null || result.size() == 0) {
                if (mSearchCriteria != null) mSearchCriteria.setResultExhibitors(null);
				mList = new ArrayList<ExhibitorMainData>();
				mListAdapter = new ExhibitorInfoAdapter(getActivity(), mList);
				mListView.setAdapter(mListAdapter);
			} else {
				mList = new ArrayList<ExhibitorMainData>();

				// The adapter wraps the result list, and mList then points to that same list
				// before onSort reorders it through the adapter.
				mListAdapter = new ExhibitorInfoAdapter(getActivity(), result);
				mListAdapter.setShowFavorites(true);
				mListAdapter.notifyDataSetChanged();
				mListView.setAdapter(mListAdapter);
				mList = result;
				
				onSort();
				// Premium exhibitors are gathered only on the first successful load, so a re-query
				// after a filter change keeps the same premium row.
				if(mAllPremiumExhibitors == null) {
					mAllPremiumExhibitors = new ArrayList<ExhibitorMainData>();
					for(int i = 0; i < mList.size(); i++) {
						if(mList.get(i).isPremium()) {
							Log.i("Premium", mList.get(i).getName());
							mAllPremiumExhibitors.add(mList.get(i));
						}
					}
					if(mAllPremiumExhibitors.size() > 0) addPremiumExhibitor();
					else mPremiumExhibitorView.setVisibility(View.GONE);
				}
				
				
				// Restores the selection passed to the constructor into whichever list
				// mPremiumClick names.
				if (tabletItemPosition >= 0){
					if(mPremiumClick) {
						mPremiumExhibitorView.setSelection(tabletItemPosition);
						mPremiumAdapter.setSelection(tabletItemPosition);
					} else {
						mListView.setSelection(tabletItemPosition);
						mListAdapter.setSelection(tabletItemPosition);
					}
				}
			}
		}			
	}
	
	/**
	 * Sort the listview by the selected criterion and direction and track it
	 */
	private void onSort() {
		if (mListAdapter == null) return;
		
		String tracking = getString(R.string.Tracking_Sort);
				
		
		switch(mSortId)	{
			case SORT_BY_NAME:
				
				//tracking for sort dialog
				tracking += getString(R.string.Tracking_Sort_ByName);
				
				if (mSortDirection == SORT_INVERSE)
				{
					// Track Reverse too
					tracking += getString(R.string.Tracking_Sort_Reverse);					
					mListAdapter.sort(ExhibitorMainData.SortByName.INVERSE, SORT_BY_NAME);
					
				}
				else if(mSortDirection == SORT_DEFAULT)
				{
					mListAdapter.sort(ExhibitorMainData.SortByName.DEFAULT, SORT_BY_NAME);
				}
				break;
			case SORT_BY_LOCATION:
				
				//tracking for sort dialog
				tracking += getString(R.string.Tracking_Sort_ByLocation);
				
				if (mSortDirection == SORT_INVERSE)
				{
					// Track Reverse too
					tracking += getString(R.string.Tracking_Sort_Reverse);					
					mListAdapter.sort(ExhibitorMainData.SortByLocation.INVERSE, SORT_BY_LOCATION);
					
				}
				else if(mSortDirection == SORT_DEFAULT)
				{
					mListAdapter.sort(ExhibitorMainData.SortByLocation.DEFAULT, SORT_BY_LOCATION);
				}
				break;
		}		
		trackClick(getString(R.string.Tracking_HallDetails), tracking);
	}

	
	@Override
	public void onFilterSet(boolean active) {
		// The filter changes the database query, so the list is loaded again.
		mDBTask = new DBTask().execute();
	}

	/**
	 * Open the filter dialog
	 */
	private void showFilterDialog() {	
		getFragmentManager();
		((MesseLeipzigApp)getActivity().getApplication()).setSearchCriteria(mSearchCriteria);
		mFilterDialog = new FilterFragmentDialog();
		
		showFilterFragmentDialog(mFilterDialog, this);
	}
	/**
	 * open the sort dialog
	 */
	
	private void showSortDialog() {
		trackScreen(getString(R.string.Tracking_SortDialog));
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.Sort_Item_Name));
		items.add(getString(R.string.Sort_Item_Location));
		
		// The dialog counts items from 0, so mSortId - 1 is passed: name is 0 and location is 1.
		final SortDialog sortDialog = new SortDialog(getActivity(), items, mSortId-1, mSortDirection);
		sortDialog.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button applies a choice; picking location (1) gives mSortId 2.
				// The list is re-sorted and any search text applied again so filtered rows follow
				// the new order.
				if (which == DialogInterface.BUTTON_POSITIVE) {				
					mSortDirection = sortDialog.getSortDirection();
					mSortId = sortDialog.getSortId() + 1;
					
					onSort();
					if (mListAdapter != null)
						mListAdapter.notifyDataSetChanged();	
					String filter = mSearchText.getText().toString();
					if (!filter.equals(""))
						sortingAndSearch(filter);
				}
			}
		});
		sortDialog.show();
	}
	
	/**
	 * Switches to search mode and passes the current sort and criteria to the adapter before
	 * filtering, so the filtered rows keep the chosen order.
	 */
	protected void sortingAndSearch(CharSequence cs) {
		mSearchMode = true;
		// if sorting has been changed, this will change it also in the adapter
		if (mListAdapter != null) {
			mListAdapter.setSearchCriterias(mSortId, mSortDirection, mSearchCriteria);
			mListAdapter.getFilter().filter(cs);
		}
	}
	
	/**
	 * Position in the hall list that the tablet back arrow returns to; it is handed on to each new
	 * instance created on click.
	 */
	public void setBackPosition(int position){
		backPosition = position;
	}
	/**
	 * Shows one premium exhibitor: the list is reset to empty each time, then filled with the
	 * entry at randomExhibitor. With no index set, a random one in 0 to size - 1 is chosen (three
	 * premiums give 0, 1 or 2) and kept for later calls; it stays 0 if mRandomItem is null.
	 */
	private void addPremiumExhibitor() {
		if(mPremiumExhibitor == null) {
			mPremiumExhibitor = new ArrayList<ExhibitorMainData>();
		} else if(mPremiumExhibitor.size() >= 1) {
			mPremiumExhibitor = new ArrayList<ExhibitorMainData>();
		}
		
		if(randomExhibitor < 0) {
			randomExhibitor = 0;
			if(mRandomItem != null)  			
				randomExhibitor = mRandomItem.nextInt(mAllPremiumExhibitors.size());
		}
		
		mPremiumExhibitor.add(mAllPremiumExhibitors.get(randomExhibitor));
		mPremiumAdapter = new ExhibitorInfoAdapter(getActivity(), mPremiumExhibitor);
		mPremiumAdapter.setShowFavorites(true);
		mPremiumAdapter.notifyDataSetChanged();
	    mPremiumExhibitorView.setAdapter(mPremiumAdapter);
	}
	
		
}
