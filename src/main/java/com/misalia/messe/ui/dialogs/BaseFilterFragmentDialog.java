/*
 * Shared base for the filter dialogs. In onCreate it makes sure the search criteria hold a product
 * category, loading one from the database for the current search type when none is cached, and
 * subclasses read it through getCategory. It also resolves the fair's highlight color for dividers
 * and buttons and forwards screen tracking to the application. Done, cancel and back are routed to
 * an optional listener before the dialog is dismissed.
 */
package com.misalia.messe.ui.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.SplashActivity;

/**
 * Base class for the filter dialogs. It loads the product categories and handles
 * highlight color, tracking and dismiss callbacks.
 */
public class BaseFilterFragmentDialog extends DialogFragment {
    private OnFilterDialogDismissListener mListener;
    private int mHighlightColor = Color.BLACK;
    private ProductCategoryData mCategory;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Frameless style with the Material light theme, set in onCreate so it is in place before
        // the dialog window is built.
        int style = DialogFragment.STYLE_NO_FRAME, theme = android.R.style.Theme_Material_Light;

        setStyle(style, theme);

        // The category is cached on the shared search criteria, so the database is queried only
        // when no dialog has stored one yet.
        mCategory = getSearchCriteria().getProductCategory();
        if (mCategory == null) {
            mCategory = loadCategory();
            getSearchCriteria().setProductCategory(mCategory);
        }

    }

    protected SearchCriteria getSearchCriteria() {

        return MesseLeipzigApp.getInstance().getSearchCriteria();

    }

    /**
     * Starts the splash screen class the application resolves, then clears the loaded fair data.
     */
    protected void restartFair() {
        Intent intent = new Intent(getActivity(),
                ((MesseLeipzigApp) getActivity().getApplication()).getClass(SplashActivity.class));
        startActivity(intent);
        MesseLeipzigApp.getInstance().resetFairData();
    }

    void setFilterDialogDismissListener(OnFilterDialogDismissListener listener) {
        mListener = listener;
    }

    public void trackScreen(String screenName) {
        if (getActivity() != null && screenName != null) {
            MesseLeipzigApp messeApp = MesseLeipzigApp.fromActivity(getActivity());
            messeApp.trackScreen(getActivity(), screenName);
        }
    }

    protected void onBackPressed() {
        // Each exit notifies the listener, if one is set, before dismissing.
        if (mListener != null) {
            mListener.onBackPressed();
        }
        dismiss();
    }


    protected void cancel() {

        if (mListener != null) {
            mListener.onCancel();
        }
        dismiss();
    }

    protected void done() {
        if (mListener != null) {
            mListener.onDone();
        }
        dismiss();
    }

    protected ProductCategoryData getCategory() {
        return mCategory;
    }

    private ProductCategoryData loadCategory() {
        ProductCategoryData category = null;
        DatabaseManager dbm = MesseLeipzigApp.getInstance().getDatabaseManager();

        // With no database manager an empty category object is returned. With a search type that
        // is neither exhibitor nor products the result stays null, so the criteria keep none and
        // the next dialog loads again.
        if (dbm != null) {

            // 0 = exhibitor search, 1 = product search
            int searchType =  getSearchCriteria().getSearchType();
            if (searchType == SearchCriteria.TYPE_EXHIBITOR)  {
                category = dbm.selectProductCategoriesExhibitor();
            } else  if (searchType == SearchCriteria.TYPE_PRODUCTS) {
                category = dbm.selectProductCategoriesProduct();
            }
        } else {
            category = new ProductCategoryData();
        }

        return category;
    }

    protected int getHighlightColor() {
        // Black marks the color as not yet resolved. The configured color is read once and cached,
        // unless the configuration is missing or is itself black, in which case the lookup repeats
        // on later calls.
        if (mHighlightColor == Color.BLACK) {
            if (MesseLeipzigApp.getInstance() != null &&
                    MesseLeipzigApp.getInstance().getFairConfiguration() != null) {
                mHighlightColor = MesseLeipzigApp.getInstance().getFairConfiguration().getHighlightColor();
            }
        }
        return mHighlightColor;
    }

    protected void setBackgroundColor(View view) {
        if (view != null) {
            view.setBackgroundColor(getHighlightColor());
        }
    }

    protected interface OnFilterDialogDismissListener {
        void onDone();
        void onCancel();
        void onBackPressed();
    }

}
