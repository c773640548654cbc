/*
 * Lists the current exhibitor's product categories in a list with sticky headers and opens a
 * category's product info. The exhibitor comes from the shared fair state. Its identifier goes
 * into a SearchCriteria for the database manager's category query. The returned map's values are
 * copied into a list, and updateList wraps them in an adapter sorted by SortBySort.DEFAULT and
 * switches to an empty placeholder when there are none. Tapping a category with items stores it in
 * the shared productCategory field and shows ExhibitorProductInfoFragment; onDestroy clears that
 * field.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ProductCategoryAdapter;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.SearchCriteria;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExhibitorProductCategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

    private StickyListHeadersListView mProductCategoryListView;
    private ArrayList<ProductCategoryData> mProductCategoryList;
    private ProductCategoryAdapter mProductCategoryListAdapter;
    private ExhibitorMainData mExhibitor;

    private View mEmpty;
    private TextView mEmptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated before the exhibitor check, so even the missing-exhibitor path returns a view.
        View view = inflater.inflate(R.layout.exhibitor_product_category_activity, container, false);

        mExhibitor = getFairApplication().exhibitor;
        if (mExhibitor == null)
        {
            Log.e("ExhibitorWordmarkActivity", "no exhibitor set");
            restartFair();
            getActivity().finish();
            return view;
        }

        mEmpty = view.findViewById(R.id.productsContainerEmpty);
        // The empty placeholder starts hidden and is shown by updateList only when no categories
        // are found.
        mEmpty.setVisibility(View.GONE);
        mEmptyText = (TextView) mEmpty.findViewById(R.id.emptyText);
        mEmptyText.setText(getString(R.string.ExhibitorsProduct));
        mProductCategoryListView = (StickyListHeadersListView) view.findViewById(R.id.list_product_category);
        mProductCategoryListView.setOnItemClickListener(this);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setExhibitorIdentifier(mExhibitor.getIdentifier());
        // Only the map's values are used, and their map order does not matter because updateList
        // sorts through the adapter.
        HashMap productCategorys = getDatabaseManager().selectProductCategoriesExhibitor(searchCriteria);
        mProductCategoryList = new ArrayList<ProductCategoryData>(productCategorys.values());
        updateList();


        return view;
    }

    @Override
    public void onDestroy()
    {
        getFairApplication().productCategory = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
    {
        if(!isResumed())return;
        // The position indexes mProductCategoryList, the list handed to the adapter.
        ProductCategoryData productCategoryData = mProductCategoryList.get(position);
        // A category whose item count is 0 ignores the tap, so no info screen opens for it.
        if(productCategoryData.getItemCount() > 0){
            // Set before the info fragment is created so it is in place when that screen builds
            // its view.
            getFairApplication().productCategory = productCategoryData;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ExhibitorProductInfoFragment fragment = new ExhibitorProductInfoFragment();
            if (isTablet())
            {
                fragmentTransaction.replace(R.id.rightContainer, fragment, fragment
                        .getClass()
                        .getName());
            } else
            {
                fragmentTransaction.replace(R.id.frame_container, fragment, fragment
                        .getClass()
                        .getName());
            }
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mExhibitor == null) return;
        trackScreen(getString(R.string.Tracking_ExhibitorDetail_ProductGroup) + " - " + mExhibitor.getName());

    }

    private void updateList()
    {
        mProductCategoryListAdapter = new ProductCategoryAdapter(getActivity(), mProductCategoryList);
        // Sorts through the adapter with the DEFAULT comparator from
        // ProductCategoryData.SortBySort.
        mProductCategoryListAdapter.sort(ProductCategoryData.SortBySort.DEFAULT);
        mProductCategoryListView.setAdapter(mProductCategoryListAdapter);
        // With categories the list is made visible; with none only the placeholder is shown, and
        // the list's own visibility is left as it was.
        if (mProductCategoryList != null && mProductCategoryList.size() > 0)
        {
            if (mProductCategoryListView != null)
            {
                mProductCategoryListView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (mEmpty != null)
            {
                mEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
