/*
 * Lists the fairs of the current year and the two following years, one tab per year, as a list on
 * phones or a grid on tablets. Data arrives through onAsyncDataLoaded, which either shows an error
 * message or splits the JSON fairs into three year buckets. tabsChanging then binds the current
 * tab's bucket to a new adapter, sorts it by date and scrolls to the first fair not yet over. A
 * load counts as fresh for a day and is discarded when the view is rebuilt after that. Tapping a
 * fair stores it as the application's tmpFair and opens FairInfoFragment; onDestroy clears that
 * field.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.AsyncJsonLoader;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.FairsAdapter;
import com.misalia.messe.model.FairData;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFairsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AsyncDataLoader.AsyncDataLoadedListener
{
    private View mContentView;
    private TextView mErrorText;
    private ViewGroup mErrorView;

    private AsyncJsonLoader mDataLoader;
    /**
     * One bucket per tab: index 0 holds fairs of mYear, 1 of mYear + 1, 2 of mYear + 2; a null
     * bucket means not loaded yet.
     */
    private ArrayList<FairData>[] mItems;

    private int mYear;
    /**
     * Time of the last successful load; null when nothing is loaded or the data went stale.
     */
    private Date mLastUpdate;

    private ListView mList;
    private GridView mGrid;

    private TabHost mTabHost;

    @Override
    public void onAsyncDataLoaded( AsyncDataLoader loader, Response response )
    {
        if( response.hasError() )
        {
            String error;

            // Message choice: the loader's detail text when the response carries data, otherwise
            // flight-mode or no-connection text depending on airplane mode.
            if( response.getData() != null )
            {
                error = getString( R.string.Load_Data_Error_Detail, response.getData() );
            } else
            {
                if( MesseLeipzigApp.isInAirplaneMode() )
                {
                    error = getString( R.string.FlightMode_Fairs );
                } else
                {
                    error = getString( R.string.ErrorNoConnection );
                }
            }

            mErrorView.setVisibility( View.VISIBLE );
            mErrorText.setText( error );

            // The progress dialog opened in onCreate is closed on both the error and the success
            // path.
            dismissProgressDialog();
        } else
        {
            mContentView.setVisibility( View.VISIBLE );

            mLastUpdate = new Date();

            // Fresh buckets on each success, so a reload does not append to earlier results.
            mItems[0] = new ArrayList<FairData>();
            mItems[1] = new ArrayList<FairData>();
            mItems[2] = new ArrayList<FairData>();

            loadData(response);

            dismissProgressDialog();
        }
    }

    @Override
    public void onProgressUpdate( int progress )
    {

    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        showProgressDialog();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.main_fairs_activity, container, false );

		if( isTablet() )
        {
            final ActionBar ab = (ActionBar) view.findViewById( R.id.actionBar );
            ActionBar.init( ab, R.string.Messen_Menu_Item_Name );
        }

        mContentView = view.findViewById( R.id.content );
        mErrorView = (ViewGroup) view.findViewById( R.id.errorView );
        mErrorText = (TextView) view.findViewById( R.id.errorText );

        // The year comes from the device clock; tab i shows year mYear + i.
        mYear = Calendar.getInstance().get( Calendar.YEAR );

        // tabs
        mTabHost = (TabHost) view.findViewById( android.R.id.tabhost );
        mTabHost.setup();

        final int nYears = 3;

        // Tag and title are the same year string.
        String tag = "";

        for( int i = 0; i < nYears; i++ )
        {
            tag = "" + (mYear + i);

            // All three tabs share dummyView as content; switching tabs swaps the adapter on the
            // one list or grid instead of showing separate views.
            addTab( "" + (mYear + i), tag, R.id.dummyView, i, view );
        }

        // we're good to go
        mTabHost.setCurrentTab( 0 );

        mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged( String tabId )
            {
                // Rebinds the list for the newly chosen tab and stores the tab tag on dummyView
                // for tracking.
                tabsChanging( tabId, view );
            }
        });

        final View commonDummyView = view.findViewById( R.id.dummyView );
        // The addTab loop leaves the last tab's year on dummyView, so it is reset to the current
        // year to match tab 0, which is selected.
        commonDummyView.setTag( R.id.tracking, Integer.toString( mYear ) );

        if( isTablet() )
        {
            mGrid = (GridView) view.findViewById( R.id.grid );
            mGrid.setOnItemClickListener( this );
        } else
        {
            mList = (ListView) view.findViewById( R.id.list );
            mList.setOnItemClickListener( this );
        }

        if( mLastUpdate != null )
        {
            // Data older than 86,400,000 ms (one day) is dropped; e.g. a load 25 hours ago clears
            // mLastUpdate here.
            if( mLastUpdate.getTime() + 86400 * 1000L < new Date().getTime() )
            {
                mLastUpdate = null;
            }
        }

        // With no fresh data, the buckets are set to null and both content and error views are
        // hidden until the loader answers.
        if( mLastUpdate == null )
        {
            mDataLoader = null;
            mItems = new ArrayList[nYears];
            mItems[0] = null;
            mItems[1] = null;
            mItems[2] = null;

            mContentView.setVisibility( View.GONE );
            mErrorView.setVisibility( View.GONE );
        }

        return view;
    }

    private void addTab( String tag, String title, int viewId, int index, View view )
    {
        final View v = view.findViewById( viewId );
        // The views are shared, so each call overwrites the same tracking tag.
        v.setTag( R.id.tracking, title );

        mTabHost.addTab( mTabHost.newTabSpec( tag ).setIndicator( getTabIndicator( mTabHost.getContext(), title ) ).setContent( viewId ) );
    }

    @Override
    public void onDestroy()
    {
        final MesseLeipzigApp app = (MesseLeipzigApp) getActivity().getApplication();
        // Releases the fair that onItemClick handed to FairInfoFragment.
        app.tmpFair = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        if( !isResumed() )
        {
            return;
        }

        final Adapter adapter = parent.getAdapter();

        // Only clicks from the adapter currently bound to the list or grid are handled.
        if( !( ( ( mList != null ) && ( adapter == mList.getAdapter() ) )
                || ( ( mGrid != null ) && ( adapter == mGrid.getAdapter() ) ) ) )
        {
            return;
        }

        final FairData fairData = (FairData) adapter.getItem( position );
        final MesseLeipzigApp app = (MesseLeipzigApp) getActivity().getApplication();
        // FairInfoFragment gets no arguments; the chosen fair travels through the application's
        // tmpFair.
        app.tmpFair = fairData;

        final FragmentManager manager = getActivity().getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        FairInfoFragment ff = new FairInfoFragment();
        if( isTablet() )
        {
            ft.replace( R.id.rightContainer, ff, ff.getClass().getName() );
        } else
        {
            ft.replace( R.id.frame_container, ff, ff.getClass().getName() );
        }

        // Both layouts add a back-stack entry, so Back returns to the fair list.
        ft.addToBackStack( null );

        ft.commit();
    }

    private void doSort()
    {
        // Stops only when neither the list nor the grid has an adapter.
        if( ( mList == null ) || ( mList.getAdapter() == null ) )
        {
            if( ( mGrid == null ) || ( mGrid.getAdapter() == null ) )
            {
                return;
            }
        }

        // Sorts the adapter of the view this device uses, by date in default order.
        if( isTablet() )
        {
            @SuppressWarnings( "unchecked" )
            ArrayAdapter<FairData> adapter = (ArrayAdapter<FairData>) mGrid.getAdapter();
            adapter.sort(FairData.SortByDate.DEFAULT);
        } else
        {
            @SuppressWarnings( "unchecked" )
            ArrayAdapter<FairData> adapter = (ArrayAdapter<FairData>) mList.getAdapter();
            adapter.sort(FairData.SortByDate.DEFAULT);
        }
    }

    private void loadData( Response response )
    {
        final JSONObject jsonObject = response.getJsonObject();
        // Fair entries are the keyed children of fair_data; each key is handed to FairData along
        // with its object.
        final JSONObject fairsJson = jsonObject.optJSONObject("fair_data" );

        @SuppressWarnings("rawtypes")
        final Iterator it = fairsJson.keys();

        while( it.hasNext() )
        {
            final String key = (String) it.next();

            try
            {
                final JSONObject json = fairsJson.getJSONObject(key);
                final FairData d = new FairData( json, key );

                // Fairs outside the three tab years are dropped.
                if( d.getYear() == mYear )
                {
                    mItems[0].add( d );
                }
                else if( d.getYear() == ( mYear + 1 ) )
                {
                    mItems[1].add( d );
                }
                else if( d.getYear() == ( mYear + 2 ) )
                {
                    mItems[2].add( d );
                }
            }
            catch( JSONException e )
            {
                // An entry that cannot be read is skipped and the rest still load.
                e.printStackTrace();
            }
        }

        // Binds the selected tab's bucket; the null view leaves the tracking tag as it is.
        tabsChanging( "", null );
    }

    private void scrollToNext()
    {
        if( isTablet() )
        {
            if( ( mGrid == null ) || ( mGrid.getAdapter() == null ) )
            {
                return;
            }

            final Date today = new Date();

            final ListAdapter adapter = mGrid.getAdapter();
            if( adapter == null )
            {
                return;
            }
            if( adapter.getCount() <= 0 )
            {
                return;
            }

            // Relies on the date order doSort just applied and picks the first fair whose end is
            // today or later; e.g. end dates past, past, future select index 2. Entries without an
            // end date are passed over.
            for( int i = 0; i < adapter.getCount(); i++ )
            {
                FairData data = (FairData) adapter.getItem( i );
                if( ( data.getEnd() != null ) && ( data.getEnd().compareTo( today ) >= 0 ) )
                {
                    mGrid.setSelection( i );
                    return;
                }
            }

            // If every fair has ended, the last one is selected.
            mGrid.setSelection( adapter.getCount() - 1 );
        } else
        {
            if( ( mList == null ) || ( mList.getAdapter() == null ) )
            {
                return;
            }
            final Date today = new Date();

            final ListAdapter adapter = mList.getAdapter();
            if( adapter == null )
            {
                return;
            }
            if( adapter.getCount() <= 0 )
            {
                return;
            }

            for( int i = 0; i < adapter.getCount(); i++ )
            {
                FairData data = (FairData) adapter.getItem( i );
                if( ( data.getEnd() != null ) && ( data.getEnd().compareTo( today ) >= 0 ) )
                {
                    mList.setSelection( i );
                    return;
                }
            }

            mList.setSelection( adapter.getCount() - 1 );
        }
    }

    private void tabsChanging( String tabId, View view )
    {
        int currentTab = mTabHost.getCurrentTab();

        // The tab index picks the bucket; before the first load the bucket is null and the list
        // keeps its old adapter.
        final ArrayList<FairData> items = mItems[currentTab];
        if( items != null )
        {
            if( isTablet() )
            {
                mGrid.setAdapter( new FairsAdapter( getActivity(), R.layout.main_fairs_item, items ));
                // Sorting comes before scrolling because scrollToNext searches in date order.
                doSort();
                scrollToNext();
            } else
            {
                mList.setAdapter( new FairsAdapter(getActivity(), R.layout.main_fairs_row, items ));
                doSort();
                scrollToNext();
            }
        }

        if( view != null )
        {
            final View tempView = view.findViewById( R.id.dummyView );
            // Stores the new tab's id for tracking.
            tempView.setTag( R.id.tracking, tabId );
        }
    }
}
