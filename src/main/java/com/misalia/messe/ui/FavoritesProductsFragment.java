/*
 * Lists the user's favourite products from FavoriteManager in a sticky-header list that can be
 * sorted by name or location in either direction. A tap opens the product's details, in the
 * phone's main frame or the tablet's right pane. A long press asks for confirmation before
 * removing the product from both the list and the stored favourites. onResume re-applies the
 * current sort through onSort, which does nothing until createAdapter has built the adapter.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ProductInfoAdapter;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.ui.tablet.TabletActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoritesProductsFragment extends AbstractFavoritesBaseFragment
{
    private ProductInfoAdapter mAdapter;

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        // Clicks arriving while the fragment is not resumed are dropped, so no fragment
        // transaction runs in that state.
        if( !isResumed() )
        {
            return;
        }

        final ProductInfoData product = mAdapter.getItem( position );

        // ProductInfoFragment is created with no arguments; the chosen product is left on this
        // shared application field instead.
        getFairApplication().productInfoData = product;

        final FragmentManager manager = getActivity().getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        ProductInfoFragment ff = new ProductInfoFragment();

        if( isTablet() )
        {
            mAdapter.setSelection(position);
            // Tab index 1 is the products tab, because FavoritesFragment adds it right after
            // exhibitors; the rebuilt left pane opens there with this row highlighted.
            FavoritesFragment fragment = new FavoritesFragment(position, 1);
            ( (TabletActivity) getActivity() ).replaceRightFragment(ff);
            // The left pane is rebuilt only while the dashboard is active.
            if(((TabletActivity) getActivity()).isDashboardActive())
                ((TabletActivity) getActivity()).replaceLeftFragment(fragment);
        }
        else
        {
            ft.replace( R.id.frame_container, ff, ff.getClass().getName() );

            // The back-stack entry lets Back return from the details to this list.
            ft.addToBackStack( null );

            ft.commit();
        }
    }

    @Override
    public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
    {
        // Removal runs only in the dialog's positive-button callback, which looks the row up by
        // the position captured from the long press.
        showSimpleQueryDialog( 0, R.string.Favorites_Remove, android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                final ProductInfoData product = mAdapter.getItem( position );
                mAdapter.remove( product );
                // The adapter row is removed first so the list updates at once; then the stored
                // favourite is removed and the removal is tracked by product name.
                mAdapter.notifyDataSetChanged();
                FavoriteManager.getInstance().removeFavorite( product );
                trackFavoriteRemoved( product.getName() );
            }
        });

        // Returning true consumes the long press so it does not also count as a normal click.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-applies the user's chosen sort each time the screen comes back.
        onSort();
        trackScreen( getString( R.string.Tracking_FavoritesProducts ) );
    }

    @Override
    protected StickyListHeadersAdapter createAdapter()
    {
        List<ProductInfoData> items = FavoriteManager.getInstance().getProducts();

        mAdapter = new ProductInfoAdapter( getActivity(), items );
        mAdapter.setShowFavorites( true );
        // The list starts sorted by name ascending; onSort later applies the chosen order.
        mAdapter.sort(ProductInfoData.SortByName.DEFAULT, SORT_BY_NAME);

        // tablet stuff
        if( isTablet() && mTabletItemPosition >= 0)
        {
            // Highlights the row passed down on tablets; a negative index (no row) skips this.
            mAdapter.setSelection( mTabletItemPosition );
        }

        return mAdapter;
    }

    @Override
    protected void onSort()
    {
        // onSort can be reached before createAdapter has run; it does nothing then.
        if( mAdapter == null )
        {
            return;
        }

        String trackingString = getString(R.string.Tracking_Sort);

        // The tracking text is built from parts; e.g. a reverse location sort yields Tracking_Sort
        // + Tracking_Sort_ByLocation + Tracking_Sort_Reverse. A direction other than SORT_INVERSE
        // or SORT_DEFAULT leaves the order alone but is still tracked.
        switch( mSortId )
        {
            case SORT_BY_NAME:
                trackingString += getString( R.string.Tracking_Sort_ByName );
                if(mSortDirection == SORT_INVERSE)
                {
                    trackingString += getString( R.string.Tracking_Sort_Reverse );
                    mAdapter.sort(ProductInfoData.SortByName.INVERSE, SORT_BY_NAME);
                }
                else if(mSortDirection == SORT_DEFAULT) {
                    mAdapter.sort(ProductInfoData.SortByName.DEFAULT, SORT_BY_NAME);
                }
                break;
            case SORT_BY_LOCATION:
                trackingString += getString( R.string.Tracking_Sort_ByLocation );
                if(mSortDirection == SORT_INVERSE)
                {
                    trackingString += getString( R.string.Tracking_Sort_Reverse );
                    mAdapter.sort(ProductInfoData.SortByLocation.INVERSE, SORT_BY_LOCATION);
                }
                else if(mSortDirection == SORT_DEFAULT) {
                    mAdapter.sort(ProductInfoData.SortByLocation.DEFAULT, SORT_BY_LOCATION);
                }
                break;
        }
        mAdapter.notifyDataSetChanged();
        trackClick( getString( R.string.Tracking_ExhibitorProductCategoryFragment ), trackingString );
    }

    @Override
    protected List<String> getSortList()
    {
        // Two labels, name first and location second, built fresh on each call.
        List<String> sortList = new ArrayList<String>();
        sortList.add( getString( R.string.Sort_Item_Name ) );
        sortList.add( getString( R.string.Sort_Item_Location ) );

        return sortList;
    }
}
