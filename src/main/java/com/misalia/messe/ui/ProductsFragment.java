/*
 * Hosts the product screen as tabs: an all-products tab when the app has products and a categories
 * tab when the database has product categories. The tab bar is hidden when fewer than two tabs
 * exist. As an IParentFragment it hands its action bar, set only on tablets, and a preselected row
 * position to the child fragments.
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
import com.misalia.messe.ui.tablet.IParentFragment;
import com.misalia.messe.widget.ActionBar;

/**
 * The fragment to display the product tabs
 */
public class ProductsFragment 
extends BaseFragment 
implements IParentFragment, TabHost.OnTabChangeListener 
{
    private ActionBar ab;
	private FragmentTabHost		mTabHost;
	private Fragment fragmentActive;
	/**
	 * Row for the child list to preselect; -1 means none, and any tab change resets it.
	 */
	private int tabletItemPosition;
	
	/**
	 * Constructor
	 */
	public ProductsFragment()
	{
		tabletItemPosition = -1;
	}
	
	/**
	 * Used to reopen the tabs with the tab for the given fragment's class selected and a row
	 * preselected.
	 */
	public ProductsFragment(Fragment fragmentActive, int tabletItemPosition) {
		this.fragmentActive = fragmentActive;
		this.tabletItemPosition = tabletItemPosition;
	}
	
	@Override
	public ActionBar getActionBar() 
	{
		return ab;
	}
	
	public int getTabletItemPosition() {
		return tabletItemPosition;
	}
		
	/** {@inheritDoc} */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        
        MesseLeipzigApp mApp = MesseLeipzigApp.getInstance();
        
        if (isTablet()) {
        	
        	ab = (ActionBar) view.findViewById(R.id.actionBar);

        	// The tablet title defaults to categories, becomes the products title when the app has
        	// products, and otherwise becomes thematic areas when isBuchmesse() holds.
        	String label = getString(R.string.Search_Item_Category);
			if (mApp.hasProducts()) {
				label = getString(R.string.Products_Menu_Item_Name);
			} else if(mApp.isBuchmesse()) {
				label = getString(R.string.Search_Item_Thematic_Areas);
			}

        	ActionBar.init(ab, label);
        }

        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // all products
        if (getFairApplication().hasProducts()) {

            // Each tab's tag is the class name of its fragment, and chooseTabHost relies on this
            // to select a tab from a fragment instance.
            mTabHost.addTab(mTabHost.newTabSpec(ProductsAllFragment.class.getName()).setIndicator(getTabIndicator(mTabHost.getContext(), R.string.Exhibitors_Fragment_Tab_All)), ProductsAllFragment.class, null);

        }

        // categories
        if (getDatabaseManager().hasProductCategories()) {

        	int resId= R.string.Search_Item_Category;
            if(MesseLeipzigApp.getInstance().isBuchmesse()){
            	resId= R.string.Search_Item_Thematic_Areas;
            }
            mTabHost.addTab(mTabHost.newTabSpec(ProductInfoCategoriesFragment.class.getName()).setIndicator(getTabIndicator(mTabHost.getContext(), resId)), ProductInfoCategoriesFragment.class, null);
           
            // The requested tab is selected only after the categories tab exists, so either tag
            // can be found.
            if (fragmentActive != null) {
            	chooseTabHost(fragmentActive);
            }
        }

        mTabHost.setOnTabChangedListener(this);
        if(mTabHost.getTabWidget().getChildCount()<2){
        	mTabHost.getTabWidget().setVisibility(View.GONE);
        }
        
        return view;
    }

	public void onTabChanged(String tabId) {
		tabletItemPosition = -1;
	}

	protected void chooseTabHost(Fragment fragmentActive) {
		
		String fragmentName = fragmentActive.getClass().getName();
		
		mTabHost.setCurrentTabByTag(fragmentName);
	}

	/** {@inheritDoc} */
	@Override
	public int getPremiumExhibitor()
	{
		return -1;
	}
	
	/** {@inheritDoc} */
    @Override
    public void onResume() 
	{
    	super.onResume();
        
    	showNextAdvertisment();
    }
}
