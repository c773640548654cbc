/*
 * Builds a tabbed favorites screen whose tab set depends on the fair. An exhibitors tab is always
 * present, and products, events and congress program tabs are added only when the app reports that
 * content. A FragmentTabHost hosts each tab's list as a child fragment. On tablets the
 * constructors carry the chosen list row and tab, so the screen can be rebuilt with that tab open.
 * The row index is exposed through getTabletItemPosition until the user switches tabs.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.widget.ActionBar;

public class FavoritesFragment extends BaseFragment implements TabHost.OnTabChangeListener
{
    private ActionBar ab;
    public FragmentTabHost mTabHost;
    /**
     * Row highlighted in the tablet list; -1 means no row.
     */
    private int tabletItemPosition = -1;
    /**
     * Index into the tabs in the order they are added below.
     */
    private int tabletTabPosition = 0;

    public FavoritesFragment()
    {

    }

    public FavoritesFragment( int tabletItemPosition )
    {
        this.tabletItemPosition = tabletItemPosition;
    }

    public FavoritesFragment( int tabletItemPosition, int tabletTabPosition )
    {
        this.tabletItemPosition = tabletItemPosition;
        this.tabletTabPosition = tabletTabPosition;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_tabs, container, false );

        // tablet stuff
        if( isTablet() )
        {
            // Only the tablet layout's action bar is initialised; on phones ab stays null and
            // getActionBar returns null.
            ab = (ActionBar) rootView.findViewById( R.id.actionBar );
            ActionBar.init( ab, R.string.Favorites_Menu_Item_Name );
        }

        mTabHost = (FragmentTabHost) rootView.findViewById( android.R.id.tabhost );
        // setup must run before any addTab, which needs the host's context, child fragment manager
        // and the container the tab fragments go into.
        mTabHost.setup( getActivity(), getChildFragmentManager(), R.id.realtabcontent );

        FairConfiguration config = MesseLeipzigApp.fromActivity(getActivity()).getFairConfiguration();

        mTabHost.addTab( mTabHost.newTabSpec( "exhibitors" )
                .setIndicator( getTabIndicator( mTabHost.getContext(), R.string.Favorites_Exhibitors ) ),
                FavoritesExhibitorsFragment.class, null );
        // Tab indices shift with the optional tabs: when products exist the products tab is index
        // 1, which is the index FavoritesProductsFragment passes when it rebuilds this fragment.
        if( getFairApplication().hasProducts() )
        {
            mTabHost.addTab( mTabHost.newTabSpec( "products" )
                    .setIndicator( getTabIndicator( mTabHost.getContext(), R.string.Products_Menu_Item_Name ) ),
                    FavoritesProductsFragment.class, null );
        }
        if( MesseLeipzigApp.getInstance().hasEvents() )
        {
            mTabHost.addTab( mTabHost.newTabSpec( "events" )
                    .setIndicator( getTabIndicator( mTabHost.getContext(), config.getMenuTitleEvents() ) ),
                    FavoritesEventsFragment.class, null );
        }
        if( MesseLeipzigApp.getInstance().hasCongress() )
        {
            mTabHost.addTab( mTabHost.newTabSpec( "program" )
                    .setIndicator( getTabIndicator( mTabHost.getContext(), config.getMenuTitleCongress() ) ),
                    CongressFavoritesFragment.class, null );

        }
        // The rebuilt tablet list opens on the tab its row was chosen in.
        mTabHost.setCurrentTab( tabletTabPosition );
        mTabHost.setOnTabChangedListener( this );

        // With a single tab, e.g. only exhibitors, the tab strip is hidden and the lone list fills
        // the screen.
        if( mTabHost.getTabWidget().getChildCount() < 2 )
        {
            // hide it!
            mTabHost.getTabWidget().setVisibility( View.GONE );
        }

        return rootView;
    }

    @Override
    public void onTabChanged( String tabId )
    {
        // A row index belongs to the tab it was chosen in, so any tab switch drops it and
        // getTabletItemPosition returns -1 afterwards.
        tabletItemPosition = -1;
    }

    @Override
    protected ActionBar getActionBar()
    {
        return ab;
    }

    protected int getTabletItemPosition()
    {
        return tabletItemPosition;
    }
}
