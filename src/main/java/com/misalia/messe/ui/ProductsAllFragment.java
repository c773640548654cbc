/*
 * Lists products for one category, or for all categories, loading them from the database in a
 * background task and showing them in a sticky-header list. The fragment's SearchCriteria is
 * published to the application in onCreate and queried by DBTask. The task's result goes through
 * setProductList, which rebuilds the adapter and applies the current sort. Typing in the search
 * box filters the adapter and switches item clicks to filtered positions. The sort dialog and the
 * filter dialog each feed back into the same sort or reload path.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.ProductInfoAdapter;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.dialogs.FilterFragmentDialog;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.messe.ui.tablet.IParentFragment;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductsAllFragment extends BaseFragment implements
AdapterView.OnItemClickListener 
{
	/**
	 * Sort direction values, passed to SortDialog as they are and read back from it.
	 */
	private static final int				SORT_DEFAULT		    = 0;
	private static final int				SORT_INVERSE		    = 1;

	/**
	 * Sort keys start at 1 while SortDialog uses a zero-based index, so the dialog gets mSortId -
	 * 1 and the result is stored as getSortId() + 1; choosing the second entry (index 1) gives
	 * SORT_BY_LOCATION.
	 */
	private static final int				SORT_BY_NAME		    = 1;
	private static final int				SORT_BY_LOCATION	    = 2;

	private static final String				KEY_CATEGORY		    = "category";

	private FilterFragmentDialog			mFilterDialog;
	private ActionBar				        ab;

	private StickyListHeadersListView		mListView;

	private ProductInfoAdapter			mListAdapter;

	private int                           mSortId;
	private int                           mSortDirection;
	private int                           mTempSortId;
	private int                           mTempSortDir;

	private boolean					        mSearchMode;

	private InputMethodManager			mSoftKeyboard;
	
	/**
	 * Row to preselect on tablets, taken from the parent IParentFragment; -1 means no
	 * preselection.
	 */
	private int mTabletItemPosition = -1;

	/**
	 * Backing list of the current adapter; item clicks outside search mode index into it by
	 * position.
	 */
	private ArrayList<ProductInfoData>		mList;

	/**
	 * Non-null while a load has been started for this instance, so onCreateView starts the first
	 * load only once; onDestroy cancels it and clears it.
	 */
	private AsyncTask<Void, Void, ArrayList<ProductInfoData>> mDBTask;
	private SearchCriteria		            mSearchCriteria;
	private ProductCategoryData productCategory;
	public ProductsAllFragment() 
	{
	}
	
	public ProductsAllFragment(ProductCategoryData productCategory) 
	{
		this.productCategory = productCategory;
	}
	
	/**
	 * Reloads the product list with the current search criteria, for example after the filter
	 * changes.
	 */
	public void editList() 
	{
		mDBTask = new DBTask().execute();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment takes its category back by the id saved in onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CATEGORY)) {
			// The saved identifier is looked up in the map of all product categories; an unknown
			// identifier leaves productCategory null, which is then treated like the all-products
			// list.
			productCategory = getDatabaseManager().selectAllProductCategories().get(savedInstanceState.getString(KEY_CATEGORY));
		}

		mSortId = SORT_BY_NAME;
		mSortDirection = SORT_DEFAULT;

		mTempSortId = mSortId;
		mTempSortDir = mSortDirection;

		mSearchMode = false;

		// An existing criteria object is kept, so filter settings already stored in it survive a
		// repeated onCreate.
		if (mSearchCriteria == null) {
			mSearchCriteria = new SearchCriteria();
		}
		
		MesseLeipzigApp mApp = MesseLeipzigApp.fromActivity(getActivity());
		
		mSearchCriteria.setSearchType(SearchCriteria.TYPE_PRODUCTS);
		mSearchCriteria.setProductCategory(productCategory);
		// The criteria become the application-wide search criteria, with products as the type and
		// this fragment's category, or null for no category.
		mApp.setSearchCriteria(mSearchCriteria);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (productCategory != null) {
			outState.putString(KEY_CATEGORY, productCategory.getIdentifier());
		}
	}

	private FrameLayout mFrameLayout;
	private View mEmptySearch;
	private TextView mEmptyText;
	private LinearLayout mLayoutButton;
	private LinearLayout mFilterButton;
	private LinearLayout mSortButton;

	private EditText mSearchText;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_all_exhibitors,
				container, false);

		// check if its a tablet layout
		if (isTablet()) {
			// On tablets a category list gets its own visible action bar titled with the category
			// name; the all-products list instead uses the action bar and preselected row handed
			// down by the parent fragment.
			if (productCategory != null) {
				ActionBar ab = (ActionBar) view.findViewById(R.id.actionBar);
				ab.setVisibility(View.VISIBLE);
				ActionBar.init(ab, productCategory != null ? productCategory.getName() : null);
				
			} else {
				IParentFragment parent = (IParentFragment) getParentFragment();
				
				ab = parent.getActionBar();
				mTabletItemPosition = parent.getTabletItemPosition();
				
				if(ab != null && !((TabletActivity)getActivity()).isDashboardActive()){
					ab.showHomeButton(true);
				}
			}
		} else {
			// On phones a category list turns off the navigation drawer of the hosting
			// DashboardActivity.
			if (productCategory != null) {
				((DashboardActivity)getActivity()).disableNavigationDrawer();
			}
		}

		mFrameLayout = (FrameLayout) view.findViewById(R.id.listViewLayout);

		mEmptySearch = view.findViewById(R.id.containerEmpty);
		mEmptySearch.setVisibility(View.GONE);
		mEmptyText = (TextView) mEmptySearch.findViewById(R.id.emptyText);

		mSearchText = (EditText) view.findViewById(R.id.inputSearch);
		mSoftKeyboard = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every change to the search text re-runs the adapter filter, so the list narrows while
		// typing.
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				sortingAndSearch(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// The keyboard's send action applies the search, closes the keyboard and moves
				// focus back to the list; other actions are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sortingAndSearch(v.getText());
					mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(),
							0);
					mListView.requestFocus();
					return true;
				}
				return false;
			}
		});

		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the search box has focus the sort button is hidden; losing focus shows it
				// again and closes the keyboard.
				if (hasFocus) {
					mSortButton.setVisibility(View.GONE);
				} else {
					mSortButton.setVisibility(View.VISIBLE);
					mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(),
							0);
					mListView.requestFocus();
				}
			}
		});

		mLayoutButton = (LinearLayout) view.findViewById(R.id.btnLayout);

		mFilterButton = (LinearLayout) mLayoutButton
				.findViewById(R.id.filterBtn);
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
				mSoftKeyboard.hideSoftInputFromWindow(
						mSearchText.getWindowToken(), 0);
				v.requestFocus();
			}
		});

		// On API level 10 and below the sort button gets a flat gray background.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			mSortButton.setBackgroundColor(Color.parseColor("#808080"));
		}

		mListView = (StickyListHeadersListView) view.findViewById(R.id.list);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Previous first visible row, compared with the new one to tell scroll direction; the
			// visibility flag keeps each animation from restarting on every scroll callback.
			private int mLastFirstVisibleItem;
			private boolean visibility = true;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				TranslateAnimation hideAnimation = new TranslateAnimation(0.0f,
						0.0f, 0.0f, mLayoutButton.getHeight());
				hideAnimation.setDuration(350);
				hideAnimation.setFillAfter(true);
				TranslateAnimation showAnimation = new TranslateAnimation(0.0f,
						0.0f, mLayoutButton.getHeight(), 0);
				showAnimation.setDuration(350);
				showAnimation.setFillAfter(true);

				// Scrolling down, for example from first row 3 to 5, slides the button bar out and
				// disables sorting; scrolling back up, 5 to 4, slides it in again.
				if (mLastFirstVisibleItem < firstVisibleItem) {
					if (visibility == true) {
						mLayoutButton.startAnimation(hideAnimation);
						mLayoutButton.setVisibility(View.GONE);
						mSortButton.setEnabled(false);
						visibility = false;
					}

				}
				if (mLastFirstVisibleItem > firstVisibleItem) {
					if (visibility == false) {

						// The show animation is skipped while the hide animation of this same
						// callback has started.
						if (!hideAnimation.hasStarted()) {
							mLayoutButton.startAnimation(showAnimation);
							mLayoutButton.setVisibility(View.VISIBLE);
							mSortButton.setEnabled(true);
							visibility = true;
						}

					}
				}
				mLastFirstVisibleItem = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Any change in scroll state closes the keyboard and takes focus from the search
				// box.
				mSoftKeyboard.hideSoftInputFromWindow(
						mSearchText.getWindowToken(), 0);
				mListView.requestFocus();
			}

		});

		mListView.setOnItemClickListener(this);

		// When the view is recreated for an existing instance, for example on returning from the
		// back stack, the adapter already built is reattached instead of reloading.
		if (mListAdapter != null) {
			mListView.setAdapter(mListAdapter);
		}

		if (mDBTask == null) {
			mDBTask = new DBTask().execute();
		}

		view.requestFocus();

		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {

		if (mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Clicks that arrive while the fragment is not resumed, such as during a transaction, are
		// ignored.
		if (!isResumed()) {
			return;
		}

		// In search mode positions refer to the filtered adapter rows, so the item comes from the
		// list view; otherwise the position indexes mList directly. The chosen item is stored in
		// the application's productInfoData field before the detail fragment is shown.
		if (mSearchMode) {
			getFairApplication().productInfoData = (ProductInfoData) parent
					.getItemAtPosition(position);
		} else {
			getFairApplication().productInfoData = mList.get(position);
		}
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		ProductInfoFragment productInfoFragment = new ProductInfoFragment();

		if (isTablet()) {
			// A tablet category list pushes the detail fragment into the right container on the
			// back stack.
			if(productCategory != null){
				productInfoFragment.setBackButton(true);
				ft.replace(R.id.rightContainer, productInfoFragment, productInfoFragment.getClass().getName());
				ft.addToBackStack(null);
				ft.commit();
			}else{
				// The all-products tablet list marks the clicked item by its index in mList and
				// shows the detail on the right. When the dashboard is active, the left side is
				// replaced by a ProductsFragment carrying that index, which hands it back here
				// through getTabletItemPosition.
				int selectedIndex = mList.indexOf(parent
						.getItemAtPosition(position));
				mListAdapter.setSelection(selectedIndex);
				ProductsFragment fragment = new ProductsFragment(this, selectedIndex);
				
				((TabletActivity)getActivity()).replaceRightFragment(productInfoFragment);
				
				if(((TabletActivity)getActivity()).isDashboardActive()){
					((TabletActivity)getActivity()).replaceLeftFragment(fragment);
				}
			}
		} else {
			ft.replace(R.id.frame_container, productInfoFragment,
					productInfoFragment.getClass().getName());
			ft.addToBackStack(null);
			ft.commit();
		}

		mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Redraws the rows with the current data when the fragment becomes visible again.
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}

		
		trackScreen(getString(R.string.Tracking_ProductsAllFragment));		
	}

	/**
	 * Installs a load result on the UI thread and always ends by dismissing the progress dialog;
	 * the list views are touched only while the fragment is added.
	 */
	public void setProductList(ArrayList<ProductInfoData> list) {
		// A null or empty result clears the stored result items, replaces the list and adapter with
		// empty ones, shows the empty view and dismisses the progress dialog.
		if (list == null || list.size() == 0) {
			if (mSearchCriteria != null)
				mSearchCriteria.setResultProducts(null);
			if (isAdded()) {
				mList = new ArrayList<ProductInfoData>();
				mListAdapter = new ProductInfoAdapter(getActivity(), mList);
				mListView.setAdapter(mListAdapter);
				showEmptySearch();
			}

			dismissProgressDialog();
			return;
		}
		// A non-empty result gets a new adapter showing favorites, and mList is then pointed at
		// the same list the adapter was built from. On tablets the parent's row is selected and
		// highlighted, and the current sort is applied last.
		if (isAdded()) {

			mList = new ArrayList<ProductInfoData>();

			mListAdapter = new ProductInfoAdapter(getActivity(), list);
			mListAdapter.setShowFavorites(true);
			mListAdapter.notifyDataSetChanged();
			mListView.setAdapter(mListAdapter);
			hideEmptySearch();

			mList = list;

			if(isTablet() && mTabletItemPosition >= 0){
				mListView.setSelection(mTabletItemPosition);
				mListAdapter.setSelection(mTabletItemPosition);
			}
			
			onSort();

			dismissProgressDialog();
		}
	}

	private void hideEmptySearch() {
		mEmptySearch.setVisibility(View.GONE);
		mFrameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Queries the products for mSearchCriteria off the UI thread, shows a progress dialog first
	 * and passes the result to setProductList on the UI thread. When cancelled by onDestroy,
	 * onPostExecute does not run.
	 */
	private class DBTask extends
			AsyncTask<Void, Void, ArrayList<ProductInfoData>> {

		@Override
		protected ArrayList<ProductInfoData> doInBackground(Void... params) {

			ArrayList<ProductInfoData> productItem = new ArrayList<ProductInfoData>();
			HashMap<?, ProductInfoData> dbProductInfoItems = null;

			if (mSearchCriteria != null) {

				dbProductInfoItems = getDatabaseManager().selectProductInfos(
						mSearchCriteria);
				// The result is also stored in the criteria, so other holders of the same criteria
				// object see the last query's products.
				mSearchCriteria
						.setResultProducts(new ArrayList<ProductInfoData>(
								dbProductInfoItems.values()));
			}

			// Without criteria the task returns an empty list, which setProductList shows as the
			// empty view.
			if (dbProductInfoItems != null) {
				productItem.addAll(dbProductInfoItems.values());
			}

			return productItem;
		}

		@Override
		protected void onPostExecute(ArrayList<ProductInfoData> result) {

			setProductList(result);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.progressProducts);
			super.onPreExecute();
		}

	}

	/**
	 * Sorts the adapter by mSortId and mSortDirection and reports a click whose label is built
	 * from the matching string resources. A key or direction outside the defined constants leaves
	 * the order as it is but still reports the base label.
	 */
	private void onSort() {
		if (mListAdapter == null) {
			return;
		}
		String label = getString(R.string.Tracking_Sort);
		switch (mSortId) {
		case SORT_BY_NAME:
			label += getString(R.string.Tracking_Sort_ByName);
			if (mSortDirection == SORT_INVERSE) {
				label += getString(R.string.Tracking_Sort_Reverse);
				mListAdapter.sort(ProductInfoData.SortByName.INVERSE,
						SORT_BY_NAME);
			} else if (mSortDirection == SORT_DEFAULT) {
				mListAdapter.sort(ProductInfoData.SortByName.DEFAULT,
						SORT_BY_NAME);
			}
			break;
		case SORT_BY_LOCATION:
			label += getString(R.string.Tracking_Sort_ByLocation);
			if (mSortDirection == SORT_INVERSE) {
				label += getString(R.string.Tracking_Sort_Reverse);
				mListAdapter.sort(ProductInfoData.SortByLocation.INVERSE,
						SORT_BY_LOCATION);
			} else if (mSortDirection == SORT_DEFAULT) {
				mListAdapter.sort(ProductInfoData.SortByLocation.DEFAULT,
						SORT_BY_LOCATION);
			}
			break;
		default:
			break;
		}

		mListAdapter.notifyDataSetChanged();
		trackClick(getString(R.string.Tracking_ExhibitorProductCategoryFragment), label);

	}

	/**
	 * Shows the empty-products message with a phone or tablet icon above it, and hides the list
	 * container in its place.
	 */
	private void showEmptySearch() {
		mEmptyText.setText(getString(R.string.EmptyProducts));
		Drawable img;
		if (isTablet()) {
			img = getResources().getDrawable(R.drawable.ic_empty_products_tablet);
		} else {
			img = getResources().getDrawable(R.drawable.ic_empty_products);
		}

		mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, img, null,null);

		mEmptySearch.setVisibility(View.VISIBLE);
		mFrameLayout.setVisibility(View.GONE);
	}

	private void showFilterDialog() {

		FragmentManager fm = getFragmentManager();

		// The application's search criteria are set to this fragment's object right before the
		// dialog opens.
		MesseLeipzigApp mApp = (MesseLeipzigApp) getActivity().getApplication();
		mApp.setSearchCriteria(mSearchCriteria);

		// Create and show the dialog.
		mFilterDialog = new FilterFragmentDialog();

		showFilterFragmentDialog(mFilterDialog, this);
	}

	/** {@inheritDoc} */
	@Override
	public void onFilterSet(boolean active) {
		editList();
	}

	/** {@inheritDoc} */
	@Override
	public void onFilterCanceled() {

	}

	/**
	 * Opens the sort dialog preset to the current key and direction. Confirming stores the new
	 * choice, re-sorts, and applies the search text again when it is not empty, so a filtered view
	 * stays filtered.
	 */
	private void showSortDialog() {
		trackScreen(getString(R.string.Tracking_SortDialog));
		List<String> sortList = new ArrayList<String>();
		sortList.add(getString(R.string.Sort_Item_Name));
		sortList.add(getString(R.string.Sort_Item_Location));

		final SortDialog sortDialog = new SortDialog(getActivity(), sortList, mSortId - 1,
				mSortDirection);
		sortDialog.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					mSortDirection = sortDialog.getSortDirection();
					mSortId = sortDialog.getSortId() + 1;
					onSort();
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					String search = mSearchText.getText().toString();
					if (!search.equals("")) {
						sortingAndSearch(search);
					}
				}
			}
		});

		sortDialog.show();
	}

	/**
	 * Switches to search mode and hands the text to the adapter's Filter, which filters
	 * asynchronously and reports the match count to the listener. Zero matches show the empty
	 * view, and any other count shows the list. An empty text sorts again and leaves search mode,
	 * so clicks again index mList.
	 */
	protected void sortingAndSearch(CharSequence s) {
		mSearchMode = true;
		if (mListAdapter != null) {
			mListAdapter.getFilter().filter(s, new Filter.FilterListener() {

				@Override
				public void onFilterComplete(int count) {
					if (count == 0) {
						showEmptySearch();
					} else {
						hideEmptySearch();
					}
				}
			});
			onSort();
			if (s.toString().equals("")) {
				onSort();
				mSearchMode = false;
			}
		}
	}

}
