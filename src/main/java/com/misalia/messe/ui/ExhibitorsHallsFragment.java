/*
 * Shows the fair's halls in a list and opens a hall's details when a row is tapped. onCreate loads
 * the halls from the database manager. onCreateView binds them to a HallAdapter and, on tablets,
 * takes the action bar and the row to highlight from the parent ExhibitorsFragment. A tap stores
 * the chosen hall on the shared application object. On tablets it then swaps the right pane; on
 * phones it pushes the details screen onto the back stack.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.HallAdapter;
import com.misalia.messe.model.HallData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;

public class ExhibitorsHallsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private HallAdapter mListAdapter;
	private ArrayList<HallData> mHallItems;
	private ActionBar ab;
	private ListView mListView;

	/**
	 * Row to highlight on tablets, read from the parent fragment; a negative value means no row is
	 * highlighted.
	 */
	private int mTabletItemPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a database manager mHallItems stays null and is handed to the adapter as is.
		if (getDatabaseManager() != null) {
			mHallItems = getDatabaseManager().selectAllHalls(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_halls_exhibitors,
				container, false);

		if (isTablet()) {
			// On tablets this fragment must sit inside an ExhibitorsFragment, or this cast fails.
			ab = ((ExhibitorsFragment) getParentFragment()).getActionBar();

			// The back/home button is shown only when the tablet activity is not showing its
			// dashboard.
			if (!((TabletActivity) getActivity()).isDashboardActive()) {
				ab.showHomeButton(true);
			}

			mTabletItemPosition = ((ExhibitorsFragment) getParentFragment())
					.getTabletItemPosition();
		}

		mListView = (ListView) rootView.findViewById(R.id.hallList);

		mListAdapter = new HallAdapter(getActivity(), mHallItems);

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);

		// Both calls are needed: the first scrolls the list to the row and the second makes the
		// adapter draw it as selected.
		if (isTablet() && mTabletItemPosition >= 0) {
			mListView.setSelection(mTabletItemPosition);
			mListAdapter.setSelection(mTabletItemPosition);
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// Clicks that arrive while the fragment is not resumed are dropped, so no navigation
		// starts during pause or teardown.
		if (!isResumed()) {
			return;
		}

		// The selected hall is handed to the details screen through this shared application field,
		// not through fragment arguments.
		getFairApplication().hallData = mHallItems.get(position);

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		ExhibitorsHallDetailsFragment newFragment = new ExhibitorsHallDetailsFragment();
		newFragment.setBackPosition(position);

		if (isTablet()) {
			mListAdapter.setSelection(position);
			// The rebuilt left pane gets this list and the tapped position, but it is swapped in
			// only while the dashboard is active.
			ExhibitorsFragment leftFragment = new ExhibitorsFragment(this,
					position);

			((TabletActivity) getActivity()).replaceRightFragment(newFragment);
			if (((TabletActivity) getActivity()).isDashboardActive()) {
				((TabletActivity) getActivity()).replaceLeftFragment(leftFragment);
			}
		} else {
			// Phone path: the details screen replaces the main container under its class name, and
			// the back stack entry lets Back return to this list.
			fragmentTransaction.replace(R.id.frame_container, newFragment,
					newFragment.getClass().getName());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		trackScreen(getString(R.string.Tracking_Halls));
	}
}
