/*
 * Lets the user browse a tree of product categories in a sticky-header list, in exhibitor mode or
 * product mode as chosen by the constructor flag. loadCategories builds the tree from the database
 * under an unnamed root, attaches item ids and prunes empty branches. showCategories then lists
 * one level's children, placing an "all" row first on non-root levels. Tapping a row that has
 * subcategories descends into it, and tapping any other row opens a detail fragment.
 * mSelectedCategory, mList and mListAdapter outlive view recreation, so onCreateView restores them
 * instead of reloading.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ProductCategoryAdapter;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.ProductCategoryItem;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class ProductCategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Set only in the constructor, and always to opposite values.
	 */
	private final boolean forExhibitor;
	private final boolean forProduct;

	private ActionBar actionBar;
	private InputMethodManager mSoftKeyboard;
	private EditText mSearchText;
	private TextView mTextCategoryBack;
	private StickyListHeadersListView mListView;

	private ProductCategoryAdapter mListAdapter;
	
	private ProductCategoryData mSelectedCategory;
	/**
	 * -1 means no selected row. onCreateView reads subcategory index mSelectedPosition-1, treating
	 * row 0 as the prepended "all" row.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Row that showCategories scrolls to. It is reset to 0 whenever an "all" row is added.
	 */
	private int mScrollPosition = 0;
	
	private String textAll;
	/**
	 * Rows of the level currently shown. A non-null value means an earlier view already loaded the
	 * data.
	 */
	private List<ProductCategoryData> mList;

	private View mEmptyFrame;

	// ----------------------------------------------------------------------------

	public ProductCategoriesFragment(boolean forExhibitor) {
		this.forExhibitor = forExhibitor;
		this.forProduct = !forExhibitor;
	}

	// ----------------------------------------------------------------------------

	@Override
	public void onClick(View view) {

		// The back label is visible only below the root. It climbs one level, and does nothing
		// when the current category has no parent.
		if (view.getId() == R.id.textCategoryBack) {

			ProductCategoryData parent = null;
			if (mSelectedCategory != null) {
				parent = mSelectedCategory.getParent();
			}

			if (parent != null) {
				showCategories(parent);
			}
		}
	}

	// ----------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Takes over the app-wide selected category and then clears it, so a handed-over selection
		// is used only once.
		mSelectedCategory = getSelectedProductCategory();
		getFairApplication().setSelectedProductCategory(null);
		
		View view = inflater.inflate(R.layout.fragment_product_categories, container, false);
		
		if (isTablet()) {

			// On tablets the parent is either ExhibitorsFragment or, in every other case, cast to
			// ProductsFragment. The action bar and the highlighted row come from that parent.
			if (getParentFragment() instanceof ExhibitorsFragment) {
				actionBar = ((ExhibitorsFragment) getParentFragment()).getActionBar();
				mSelectedPosition = ((ExhibitorsFragment) getParentFragment()).getTabletItemPosition();
			} else {
				actionBar = ((ProductsFragment) getParentFragment()).getActionBar();
				mSelectedPosition = ((ProductsFragment) getParentFragment()).getTabletItemPosition();
			}

			if (!((TabletActivity) getActivity()).isDashboardActive()) {
				actionBar.showHomeButton(true);
			}
		}

		mEmptyFrame = view.findViewById(R.id.categoriesContainerEmpty);
		mSearchText = (EditText) view.findViewById(R.id.inputSearch);
		mTextCategoryBack = (TextView) view.findViewById(R.id.textCategoryBack);
		mTextCategoryBack.setOnClickListener(this);

		// Always true, because exactly one of the two flags is set.
		if (forExhibitor || forProduct) {
			textAll = getString(forExhibitor ? R.string.All_Exhibitors : R.string.All_Products);
		}

		mSoftKeyboard = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// fire the filter. The results are handled by the onFilterComplete override.
				if (mListAdapter != null) {
					// Filtering completes asynchronously, and the listener shows the empty view
					// when no row matches.
					mListAdapter.getFilter().filter(text, new Filter.FilterListener() {
						@Override
						public void onFilterComplete(int count) {
							showEmptyView(count == 0);
						}
					});
				}
			}
		});

		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The send action hides the keyboard and reruns the filter. Returning true
				// consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEND) {

					mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);

					if (mListAdapter != null) {
						mListAdapter.getFilter().filter(v.getText());
					}

					return true;
				}
				return false;
			}
		});

		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Losing focus hides the keyboard and hands focus to the list.
				if (!hasFocus) {
					mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mListView.requestFocus();
				}
			}
		});

		mListView = (StickyListHeadersListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		if (mList == null) {

			if (mSelectedCategory == null) {
				loadCategories();
			} else {

				// Example: with mSelectedPosition 3, subcategory index 2 is opened if it has
				// children of its own. A leaf with a parent and a positive position shows its
				// parent's level instead.
				if (mSelectedCategory.hasSubCategories()) {

					if (mSelectedPosition > 0) {
						ProductCategoryData subcategory = mSelectedCategory.getSubCategories().get(mSelectedPosition-1);
						if (subcategory.hasSubCategories()) {
							mSelectedCategory = subcategory;
						}
					}

				} else if (mSelectedCategory.getParent() != null) {

					if (mSelectedPosition > 0) {
						mSelectedCategory = mSelectedCategory.getParent();
					}
				}
				
				showCategories(mSelectedCategory);
			}

		} else {
			
			// Restores the previous level, or reattaches the old adapter at the root.
			if (mSelectedCategory != null) {
				showCategories(mSelectedCategory);
			} else if (mListAdapter != null) {
				mListView.setAdapter(mListAdapter);
			}

			showEmptyView(mList.size() == 0);
		}

		// Re-highlights the row only if it still exists in the list.
		if (mSelectedPosition >= 0 && mListAdapter != null && mListAdapter.getCount() > mSelectedPosition) {
			mListAdapter.setSelection(mSelectedPosition);
		}

		view.requestFocus();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The "all" row shares mSelectedCategory's identifier, so tapping it passes the real
		// category object to showDetails.
		ProductCategoryData category = mListAdapter.getItem(position);

		if (category.hasSubCategories()) {
			showCategories(category);
			// Set after showCategories, so it applies on the next rebuild, e.g. after going back.
			mScrollPosition = position;

		} else {

			String categoryId = null;
			if (mSelectedCategory != null) {
				categoryId = mSelectedCategory.getIdentifier();
			}

			if (categoryId != null && categoryId.equals(category.getIdentifier())) {
				category = mSelectedCategory;
			}

			showDetails(category, position);
			mListAdapter.setSelection(position);
		}
	}

	// ----------------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		trackScreen(getString(R.string.Tracking_ProductCategoryFragment));
	}

	// ----------------------------------------------------------------------------

	private ProductCategoryData getSelectedProductCategory() {

		// A selection cached in this fragment wins over the app-wide one.
		if (mSelectedCategory != null) {
			return mSelectedCategory;
		}

		ProductCategoryData category = getFairApplication().getSelectedProductCategory();

		if (category != null && category.getParent() != null) {
			mSelectedPosition = category.getParent().getChildPosition(category);
		}

		return category;
	}

	private void loadCategories() {

		// Keyed by category id. Parents are found by map lookup, so their order in the database
		// doesn't matter. Categories whose parent id is unknown are left out of the tree.
		LinkedHashMap<String, ProductCategoryData> linkedHashMap = getDatabaseManager().selectAllProductCategories();
		// Root of the tree. showCategories recognises the root by its null identifier.
		ProductCategoryData top = new ProductCategoryData();
		Iterator<ProductCategoryData> categoryIterator = linkedHashMap.values().iterator();

		while (categoryIterator.hasNext()) {

			ProductCategoryData category = categoryIterator.next();
			String parentId = category.getParentId();

			if (TextUtils.isEmpty(parentId)) {
				top.addSubcategory(category);
			} else {
				ProductCategoryData parentCategory = linkedHashMap.get(parentId);
				if (parentCategory != null) {
					parentCategory.addSubcategory(category);
				}
			}
		}

		List<ProductCategoryItem> sqlResult = null;

		if (forExhibitor) {
			sqlResult = getDatabaseManager().selectAllExhibitorProductCategories();
		} else if (forProduct) {
			sqlResult = getDatabaseManager().selectAllProductInfoProductCategories();
		}

		if (sqlResult != null) {

			Iterator<ProductCategoryItem> itemIterator = sqlResult.iterator();
			while (itemIterator.hasNext()) {

				ProductCategoryItem item = itemIterator.next();

				// Item rows with an unknown category id, or with item id 0, are skipped.
				ProductCategoryData category = linkedHashMap.get(item.getCategoryId());
				if (category != null) {

					long id = item.getItemId();
					if (id != 0) {
						category.addItemId(id);
					}
				}
			}

			// Pruning happens only when an item query ran.
			top.removeEmptySubcategories();
		}

		showCategories(top);
	}

	private void showCategories(ProductCategoryData category) {
		
		// The dialog is dismissed at the end on every path, including when nothing is shown.
		showProgressDialog(R.string.progressProductsGroup);

		// A null category, or one without a subcategory list, leaves the current list untouched.
		if (category != null && category.getSubCategories() != null) {
			
			mSelectedCategory = category;

			boolean isRoot = (category.getIdentifier() == null);
			mList = new ArrayList<ProductCategoryData>();
			
			// Non-root levels get a leading "all" row holding the level's own item ids, with the
			// level as its parent.
			if (!isRoot && !TextUtils.isEmpty(textAll)) {

				ProductCategoryData allCategories = new ProductCategoryData(category.getIdentifier(), textAll);
				allCategories.addItemIds(category.getItemIds());
				allCategories.setParent(category);

				mList.add(allCategories);
				mScrollPosition = 0;
			}

			mList.addAll(category.getSubCategories());

			if (mList.size() > 0) {

				mListAdapter = new ProductCategoryAdapter(getActivity(), mList);

				mListAdapter.sort(ProductCategoryData.SortBySort.DEFAULT);
				mListAdapter.notifyDataSetChanged();

				mListView.setAdapter(mListAdapter);
				
				if (mScrollPosition > 0) {
					mListView.setSelection(mScrollPosition);
				}
			}

			// Search is offered only at the root. Other levels show a back label with the current
			// category's name.
			mSearchText.setVisibility(isRoot ? View.VISIBLE : View.GONE);
			mTextCategoryBack.setVisibility(isRoot ? View.GONE : View.VISIBLE);
			mTextCategoryBack.setText(category.getName());

			showEmptyView(mList.size() == 0);
		}

		dismissProgressDialog();
	}
	
	private void showDetails(ProductCategoryData category, int position) {
		
		// Skips opening details while the fragment is not resumed.
		if (!isResumed()) {
			return;
		}

		if (category != null) {

			BaseFragment fragment = null;

			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Exhibitor mode marks the category as selected before opening its exhibitors.
			if (forExhibitor) {
				category.select();
				fragment = new ExhibitorsAllFragment(category);
			} else {
				fragment = new ProductsAllFragment(category);
			}

			// On tablets, details go to the right pane. When the dashboard is active, the category
			// is stored app-wide and the left pane gets a new host, so the next onCreateView picks
			// it up through getSelectedProductCategory.
			if (isTablet()) {
				
				if (forExhibitor) {					
					final ExhibitorsFragment exhibitorsFragment = new ExhibitorsFragment(this, position);
					((TabletActivity) getActivity()).replaceRightFragment(fragment);

					if (((TabletActivity) getActivity()).isDashboardActive()) {

						getFairApplication().setSelectedProductCategory(category);
						((TabletActivity) getActivity()).replaceLeftFragment(exhibitorsFragment);
					}					
				} else {

					final ProductsFragment productFragment = new ProductsFragment(this, position);

					((TabletActivity) getActivity()).replaceRightFragment(fragment);

					if (((TabletActivity) getActivity()).isDashboardActive()) {
						getFairApplication().setSelectedProductCategory(category);
						((TabletActivity) getActivity()).replaceLeftFragment(productFragment);
					}
				}
				
				mListAdapter.setSelection(position);
				
			} else {
				// On phones, details replace the main container and are put on the back stack, so
				// Back returns to the list.
				transaction.replace(R.id.frame_container, fragment, fragment.getClass().getName());
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------
	
	protected void showEmptyView(boolean empty) {
		// mEmptyFrame is null until onCreateView, which makes earlier calls no-ops.
		if (mEmptyFrame != null) {
			mEmptyFrame.setVisibility(empty ? View.VISIBLE : View.GONE);
			mListView.setVisibility(empty ? View.GONE : View.VISIBLE);

			int count = mList != null ? mList.size() : 0;
			boolean isRoot = mSelectedCategory == null || mSelectedCategory.getIdentifier() == null;
			// The search box is shown only at the root, and only when there is at least one row.
			mSearchText.setVisibility(count > 0 && isRoot ? View.VISIBLE : View.GONE);
		}
	}
	
	// ----------------------------------------------------------------------------
	
}
