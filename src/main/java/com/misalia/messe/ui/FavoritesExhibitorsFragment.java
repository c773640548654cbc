/*
 * Lists the exhibitors the user marked as favorites, as delivered by FavoriteManager, in a
 * sticky-header list. Tapping an exhibitor opens its details: tablets use the tablet detail root
 * in the right pane, phones push the phone detail root onto the back stack. A long press asks to
 * remove the exhibitor from the favorites. Each onResume applies the base class's sort id and
 * direction, which can be name or location, and reports the choice to tracking.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ExhibitorInfoAdapter;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.TabletActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoritesExhibitorsFragment extends AbstractFavoritesBaseFragment {

    private ExhibitorInfoAdapter mAdapter;

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
	    long id) {

	// Clicks while the fragment is not resumed are dropped, so no fragment transaction starts
	// during pause or teardown.
	if (!isResumed()) {
	    return;
	}

	ExhibitorMainData exhibitor = mAdapter.getItem(position);

	// The detail screens read the exhibitor from this shared application field; no arguments are
	// attached to them.
	getFairApplication().exhibitor = exhibitor;

	FragmentManager fragmentManager = getActivity()
		.getSupportFragmentManager();
	FragmentTransaction fragmentTransaction = fragmentManager
		.beginTransaction();

	// Tablets and phones get different detail root fragments.
	BaseFragment newFragment;

	if (isTablet()) {
	    newFragment = new ExhibitorsDetailRootFragmentTablet();
	} else {
	    newFragment = new ExhibitorsDetailRootFragment();
	}

	if (isTablet()) {
	    mAdapter.setSelection(position);
	    // Unlike the events list, this left pane is built from the position alone; it replaces the
	    // left pane only while the dashboard is active.
	    FavoritesFragment leftFragment = new FavoritesFragment(position);
	    ((TabletActivity) getActivity()).replaceRightFragment(newFragment);
	    if (((TabletActivity) getActivity()).isDashboardActive()) {
		((TabletActivity) getActivity()).replaceLeftFragment(leftFragment);
	    }
	} else {
	    fragmentTransaction.replace(R.id.frame_container, newFragment,
		    newFragment.getClass().getName());
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
	    final int position, long id) {
	// The favorite is removed only when the user confirms the dialog.
	showSimpleQueryDialog(0, R.string.Favorites_Remove,
		android.R.string.yes, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			// The exhibitor is looked up by position when the user confirms, not when the long
			// press happens.
			final ExhibitorMainData exhibitor = mAdapter
				.getItem(position);
			mAdapter.remove(exhibitor);
			mAdapter.notifyDataSetChanged();
			// The row leaves the adapter and the manager together, so the list and the stored
			// favorites stay in step.
			FavoriteManager.getInstance().removeFavorite(exhibitor);
			FavoritesExhibitorsFragment.this
				.trackFavoriteRemoved(exhibitor.getName());
		    }

		});
	// Returning true consumes the long press, so no click follows it.
	return true;
    }

    @Override
    public void onResume() {
	super.onResume();

	// Runs on every resume, so the sort is reapplied and a tracking event is sent on each return
	// to the screen.
	onSort();
	trackScreen(getString(R.string.Tracking_FavoritesExhibitors));
    }

    @Override
    protected StickyListHeadersAdapter createAdapter() {
	List<ExhibitorMainData> exhibitors = FavoriteManager.getInstance()
		.getExhibitors();
	mAdapter = new ExhibitorInfoAdapter(getActivity(), exhibitors);
	mAdapter.setShowFavorites(true);
	// Starts in ascending name order until onSort applies the chosen option.
	mAdapter.sort(ExhibitorMainData.SortByName.DEFAULT, SORT_BY_NAME);

	// On tablets the row remembered by the base class is shown as selected.
	if (isTablet() && mTabletItemPosition >= 0) {
	    mAdapter.setSelection(mTabletItemPosition);
	}
	return mAdapter;
    }

    @Override
    protected void onSort() {
	if (mAdapter == null) {
	    return;
	}
	String trackerMessage = getString(R.string.Tracking_Sort);
	// sort ids: 1 = name, 2 = location; direction 1 = reverse, 0 = default
	switch (mSortId) {
	    case SORT_BY_NAME:
		trackerMessage += getString(R.string.Tracking_Sort_ByName);
		// A direction other than inverse or default leaves the order unchanged, and an unknown
		// sort id skips sorting.
		if (mSortDirection == SORT_INVERSE) {
		    trackerMessage += getString(R.string.Tracking_Sort_Reverse);
		    mAdapter.sort(ExhibitorMainData.SortByName.INVERSE, SORT_BY_NAME);
		} else if (mSortDirection == SORT_DEFAULT) {
		    mAdapter.sort(ExhibitorMainData.SortByName.DEFAULT, SORT_BY_NAME);
		}
		break;
	    case SORT_BY_LOCATION:
		trackerMessage += getString(R.string.Tracking_Sort_ByLocation);
		if (mSortDirection == SORT_INVERSE) {
		    trackerMessage += getString(R.string.Tracking_Sort_Reverse);
		    mAdapter.sort(ExhibitorMainData.SortByLocation.INVERSE, SORT_BY_LOCATION);
		} else if (mSortDirection == SORT_DEFAULT) {
		    mAdapter.sort(ExhibitorMainData.SortByLocation.DEFAULT, SORT_BY_LOCATION);
		}
		break;
	    default:
		break;
	}
	// The message is built from parts, e.g. a reversed name sort sends the Tracking_Sort,
	// Tracking_Sort_ByName and Tracking_Sort_Reverse texts joined together.
	trackClick(getString(R.string.Tracking_ExhibitorsAllFragment),
		trackerMessage);
    }

    @Override
    protected List<String> getSortList() {
	// Only name and location are offered, the two options onSort handles.
	List<String> sortList = new ArrayList<String>();
	sortList.add(getString(R.string.Sort_Item_Name));
	sortList.add(getString(R.string.Sort_Item_Location));
	return sortList;
    }

}
