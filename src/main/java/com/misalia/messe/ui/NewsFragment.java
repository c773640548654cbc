/*
 * Hosts the news screens in a FragmentTabHost that holds one NewsFairFragment tab, hiding the tab
 * strip while only one tab exists. On tablets it inflates and titles its own ActionBar, which
 * child fragments fetch through getActionBar. The two-argument constructor carries the fragment
 * whose tab to select and the tapped list position; children read that position through
 * getTabletItemPosition, and any tab change resets it to -1.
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
import com.misalia.messe.widget.ActionBar;

public class NewsFragment extends BaseFragment implements TabHost.OnTabChangeListener{

    private FragmentTabHost mTabHost;
    private ActionBar ab;
    /**
     * -1 means no list item is preselected.
     */
    private int tabletItemPosition = -1;
    
    private Fragment fragmentActive = null;
    
    public NewsFragment() {
		super();
	}
    
    /**
     * These values live only in fields, so a fragment recreated by the system through the empty
     * constructor starts with null and -1.
     */
    public NewsFragment(Fragment fragmentActive, int tabletItemPosition) {
		super();
		this.fragmentActive = fragmentActive;
		this.tabletItemPosition = tabletItemPosition;
	}

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	String menuTitle = MesseLeipzigApp.fromActivity(getActivity()).getFairConfiguration().getMenuTitleNews();
    	
        View v = inflater.inflate(R.layout.fragment_tabs, container, false);
        
        if(isTablet())
        {
        	ab = (ActionBar) v.findViewById(R.id.actionBar);
        	ActionBar.init(ab, menuTitle);
        }
        
        mTabHost = (android.support.v4.app.FragmentTabHost) v.findViewById(android.R.id.tabhost);
        // setup must run before addTab, binding the tab contents to the child fragment manager and
        // the realtabcontent container.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        mTabHost.addTab(mTabHost.newTabSpec(NewsFairFragment.class.getName()).setIndicator(getTabIndicator(mTabHost.getContext(),
                getFairApplication().getFairConfiguration().getMenuTitleNews())),
                NewsFairFragment.class, null);

        if (mTabHost.getTabWidget().getTabCount() == 1) {
            mTabHost.getTabWidget().setVisibility(View.GONE);
        }
        
        // Selects the tab whose tag equals the given fragment's class name, matching how tab specs
        // are tagged above.
        if(fragmentActive != null)
        	chooseTabHost(fragmentActive);
        
        mTabHost.setOnTabChangedListener(this);
        return v;
    }

	@Override
	public void onTabChanged(String tabId) {
		// A position belongs to the tab it was chosen in, so switching tabs clears it.
		tabletItemPosition = -1;
	}

    protected void chooseTabHost(Fragment fragment) {
    	String tag = fragment.getClass().getName();
    	
    	mTabHost.setCurrentTabByTag(tag);
    }
    
    @Override
    protected ActionBar getActionBar()
    {
    	return ab;
    }
    
    protected FragmentTabHost getTabHost() {
		return mTabHost;
	}
    
    protected int getTabletItemPosition(){
    	return tabletItemPosition;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Runs after the base resume, each time the news screen returns to the foreground.
		this.showNextAdvertisment();
	}
}
