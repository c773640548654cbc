/*
 * Hosts congress listings as two tabs in a view pager that cannot be swiped, with a TabLayout
 * tinted in the highlight color. Both pages are CongressTabFragment instances, one created with
 * "congress" and one with "exhibition". On tablets the layout adds an action bar titled from the
 * fair configuration.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.CongressTabFragmentAdapter;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.widget.ActionBar;
import com.misalia.widget.NonSwipeableViewPager;

public class CongressFragment extends BaseFragment {

    private TabLayout mTabLayout;
    private NonSwipeableViewPager mViewPager;
    private CongressTabFragmentAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflated;
        if (isTablet()) {
            inflated = inflater.inflate(R.layout.congress_fragment_tablet, container, false);
            ActionBar actionBar = (ActionBar) inflated.findViewById(R.id.actionBar);
            MesseLeipzigApp app = MesseLeipzigApp.fromActivity(getActivity());
            FairConfiguration fairConfiguration = app != null ? app.getFairConfiguration() : null;
            // Uses an empty title when the app or its configuration is unavailable.
            ActionBar.init(actionBar, fairConfiguration != null ? fairConfiguration.getMenuTitleCongress() : "");
        } else {
            inflated = inflater.inflate(R.layout.congress_fragment, container, false);
        }

        mTabLayout = (TabLayout) inflated.findViewById(R.id.tabs);
        mTabLayout.setSelectedTabIndicatorColor(getHighlightColor());
        mViewPager = (NonSwipeableViewPager) inflated.findViewById(R.id.viewpager);

        createAdapter();
        mViewPager.setAdapter(mAdapter);
        // Tabs are built from the pages and titles of the adapter set just before.
        mTabLayout.setupWithViewPager(mViewPager);

        return inflated;
    }

    private void createAdapter() {
        // The child fragment manager owns the pages because they are nested inside this fragment.
        // The order of addFragment calls gives the tab order.
        mAdapter = new CongressTabFragmentAdapter(getChildFragmentManager());
        mAdapter.addFragment(CongressTabFragment.newInstance("congress"), getString(R.string.congress));
        mAdapter.addFragment(CongressTabFragment.newInstance("exhibition"), getString(R.string.fair));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
