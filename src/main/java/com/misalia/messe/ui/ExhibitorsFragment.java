/*
 * Builds a tabbed exhibitor screen whose tabs are child fragments in a FragmentTabHost. The halls
 * and category tabs are added only when the app data and fair configuration call for them.
 * Constructor arguments can preselect a tab and carry a tablet item position and a premium
 * exhibitor value, which the IParentFragment getters expose. Switching tabs clears that position,
 * and detail requests go to the "all" tab's fragment when it exists.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.ui.tablet.IParentFragment;
import com.misalia.messe.widget.ActionBar;

public class ExhibitorsFragment extends BaseFragment implements IParentFragment,
		TabHost.OnTabChangeListener {

	private FragmentTabHost mTabHost;
	private ActionBar actionBar;

	/**
	 * -1 means no position; it is reset to -1 on every tab change.
	 */
	private int tabletItemPosition = -1;
	private int premiumExhibitor = -1;

	/**
	 * Its class name is matched against the tab tags, so only a tab that was actually added can be
	 * preselected; for example, the halls tab exists only when there is more than one hall.
	 */
	private Fragment fragmentActive;

	public ExhibitorsFragment(){
		super();
	}

	public ExhibitorsFragment(Fragment active){
		super();
		fragmentActive = active;
	}

	public ExhibitorsFragment(Fragment active, int tabletPosition){
		super();
		fragmentActive = active;
		tabletItemPosition = tabletPosition;
	}

	public ExhibitorsFragment(Fragment active, int tabletPosition, int premiumExhibitor){
		super();

		fragmentActive = active;
		tabletItemPosition = tabletPosition;
		this.premiumExhibitor = premiumExhibitor;
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	@Override
	public int getPremiumExhibitor() {
		return premiumExhibitor;
	}

	@Override
	public int getTabletItemPosition() {
		return tabletItemPosition;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tabs, container, false);

		// actionBar is set only on tablets, so getActionBar returns null on phones.
		if (isTablet()) {
			actionBar = (ActionBar)root.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, R.string.Exhibitors_Menu_Item_Name);
		}

		MesseLeipzigApp app = MesseLeipzigApp.fromActivity(getActivity());
		FairConfiguration fairConfig = app.getFairConfiguration();

		// setup must run before addTab; each tab is tagged with its fragment's class name, which
		// chooseTabHost and showExhibitorDetails rely on.
		this.mTabHost = (FragmentTabHost) root.findViewById(android.R.id.tabhost);
		mTabHost.setup(getActivity(), getChildFragmentManager(),
				R.id.realtabcontent);

		mTabHost.addTab(
				mTabHost.newTabSpec(ExhibitorsAllFragment.class.getName())
						.setIndicator(getTabIndicator(mTabHost.getContext(),
								R.string.Exhibitors_Fragment_Tab_All)),
				ExhibitorsAllFragment.class, null);
		if (app.getHallCount() > 1) {
			mTabHost.addTab(
					mTabHost.newTabSpec(ExhibitorsHallsFragment.class.getName())
							.setIndicator(getTabIndicator(mTabHost.getContext(),
									R.string.Exhibitors_Fragment_Tab_Halls)),
					ExhibitorsHallsFragment.class, null);
		}

		if (app.hasProducts() && fairConfig.hasProductSearch()) {
			// The category tab label depends on the fair type.
			int productTitle = app.isBuchmesse() ? R.string.Search_Item_Thematic_Areas : R.string.Search_Item_Category;

			mTabHost.addTab(mTabHost
					.newTabSpec(ExhibitorCategoriesFragment.class.getName())
					.setIndicator(
							getTabIndicator(mTabHost.getContext(),
									productTitle)),
					ExhibitorCategoriesFragment.class, null);

		}

		// Preselection happens before the listener is registered, so it does not fire onTabChanged
		// and wipe the tablet position passed to the constructor.
		if (fragmentActive != null) {
			chooseTabHost(fragmentActive);
		}

		this.mTabHost.setOnTabChangedListener(this);
		return root;
	}

	@Override
	public void onTabChanged(String tabId) {
		tabletItemPosition = -1;
	}

	protected void chooseTabHost(Fragment fragment){
		String tag = fragment.getClass().getName();
		mTabHost.setCurrentTabByTag(tag);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, not only the first display.
		showNextAdvertisment();
	}

	@Override
	public void showExhibitorDetails(ExhibitorMainData exhibitor) {
		// The lookup uses the tag given in addTab and returns null while that tab's fragment has
		// not been created, in which case the base class handles the request.
		ExhibitorsAllFragment fragment = (ExhibitorsAllFragment)getChildFragmentManager().findFragmentByTag(ExhibitorsAllFragment.class.getName());
		if (fragment != null) {
			fragment.showExhibitorDetails(exhibitor);
		} else {
			super.showExhibitorDetails(exhibitor);
		}
	}
}
