/*
 * Lists the events the user marked as favorites, as delivered by FavoriteManager, in a
 * sticky-header list. Tapping an event opens its details; long-pressing asks whether to remove it
 * from the favorites. The adapter is first sorted by name, and each onResume applies the sort id
 * and direction held by the base class. On tablets the tapped row stays highlighted and the
 * details go to the right pane.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.EventInfoAdapter;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.EventData;
import com.misalia.messe.ui.tablet.TabletActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoritesEventsFragment extends AbstractFavoritesBaseFragment {

    private EventInfoAdapter mAdapter;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	// Clicks while the fragment is not resumed are ignored, so no navigation starts during pause
	// or teardown.
	if (!isResumed()) {
	    return;
	}
	EventData event = mAdapter.getItem(position);

	// The details screen gets the event through this shared application field, not through
	// fragment arguments.
	getFairApplication().event = event;

	FragmentManager fragmentManager = getActivity()
		.getSupportFragmentManager();
	FragmentTransaction fragmentTransaction = fragmentManager
		.beginTransaction();

	EventDetailsFragment newFragment = new EventDetailsFragment();
	if (isTablet()) {
	    mAdapter.setSelection(position);
	    // The rebuilt left pane is swapped in only while the dashboard is active; the right pane
	    // is replaced in every case.
	    FavoritesFragment leftFragment = new FavoritesFragment(position, 2);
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
			// The item is looked up by position when the user confirms, not when the long press
			// happens.
			final EventData event = mAdapter.getItem(position);
			mAdapter.remove(event);
			mAdapter.notifyDataSetChanged();
			// The row leaves the adapter and the manager together, so the list and the stored
			// favorites stay in step.
			FavoriteManager.getInstance().removeFavorite(event);
			FavoritesEventsFragment.this.trackFavoriteRemoved(event
				.getTitle());
		    }

		});
	// Returning true consumes the long press, so no click follows it.
	return true;
    }

    @Override
    public void onResume() {
	super.onResume();
	// Applies the current sort choice each time the screen returns to the foreground.
	onSort();
	trackScreen(getString(R.string.Tracking_FavoritesEvent));
    }

    @Override
    protected StickyListHeadersAdapter createAdapter() {
	List<EventData> events = FavoriteManager.getInstance().getEvents();
	mAdapter = new EventInfoAdapter(getActivity(), events, null);
	mAdapter.setShowFavorites(true);
	// Starts in ascending name order until onSort applies the chosen option.
	mAdapter.sort(EventData.SortByName.DEFAULT, SORT_BY_NAME);

	// On tablets the row remembered by the base class is shown as selected.
	if (isTablet() && mTabletItemPosition >= 0) {
	    mAdapter.setSelection(mTabletItemPosition);
	}
	return mAdapter;
    }

    @Override
    protected List<String> getSortList() {
	List<String> sortList = new ArrayList<String>();
	sortList.add(getString(R.string.Sort_Item_Name));
	sortList.add(getString(R.string.Sort_Item_Location));
	sortList.add(getString(R.string.Sort_Item_Time));
	return sortList;
    }

    @Override
    protected void onSort() {
	// Does nothing before the adapter exists or while the fragment is detached, since getString
	// needs an attached fragment.
	if ((mAdapter == null) || !isAdded()) {
	    return;
	}
	String trackerMessage = getString(R.string.Tracking_Sort);
	// sort ids: 1 = name, 2 = location, 3 = time; direction 1 = reverse, 0 = default
	switch (mSortId) {
	    case SORT_BY_NAME:
		trackerMessage += getString(R.string.Tracking_Sort_ByName);
		// A direction other than inverse or default leaves the order as it was; an unknown sort id
		// also changes nothing.
		if (mSortDirection == SORT_INVERSE) {
		    trackerMessage += getString(R.string.Tracking_Sort_Reverse);
		    mAdapter.sort(EventData.SortByName.INVERSE, SORT_BY_NAME);
		} else if (mSortDirection == SORT_DEFAULT) {
		    mAdapter.sort(EventData.SortByName.DEFAULT, SORT_BY_NAME);
		}
		break;
	    case SORT_BY_LOCATION:
		trackerMessage += getString(R.string.Tracking_Sort_ByLocation);
		if (mSortDirection == SORT_INVERSE) {
		    trackerMessage += getString(R.string.Tracking_Sort_Reverse);
		    mAdapter.sort(EventData.SortByLocation.INVERSE, SORT_BY_LOCATION);
		} else if (mSortDirection == SORT_DEFAULT) {
		    mAdapter.sort(EventData.SortByLocation.DEFAULT, SORT_BY_LOCATION);
		}
		break;
	    case SORT_BY_TIME:
		trackerMessage += getString(R.string.Tracking_Sort_ByFair);
		if (mSortDirection == SORT_INVERSE) {
		    trackerMessage += getString(R.string.Tracking_Sort_Reverse);
		    mAdapter.sort(EventData.SortByTime.INVERSE, SORT_BY_TIME);
		} else if (mSortDirection == SORT_DEFAULT) {
		    mAdapter.sort(EventData.SortByTime.DEFAULT, SORT_BY_TIME);
		}
		break;
	    default:
		break;
	}

    }

}
