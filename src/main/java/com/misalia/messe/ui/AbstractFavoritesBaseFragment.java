/*
 * An abstract fragment that shows a list of favorites in a sticky-header list, with a bottom bar
 * holding a sync button and a sort button. Subclasses supply the adapter, the sort labels and the
 * re-sorting, while this class handles layout, empty state, navigation and the sort dialog.
 * onCreateView binds the views and builds the adapter through showData. onResume registers the
 * fragment as sync listener and onPause unregisters it and clears the favorite cache. Scrolling
 * down slides the button bar away and scrolling up brings it back.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.connection.FavoriteSyncResponse;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.manager.SyncManager;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.List;

/**
 * Base fragment for rendering a list of favorites.
 */
public abstract class AbstractFavoritesBaseFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SyncManager.SynchronizationListener, AbsListView.OnScrollListener{

    /**
     * Values for mSortDirection, as passed to and read back from SortDialog.
     */
    protected static final int SORT_DEFAULT = 0 ;
    protected static final int SORT_INVERSE = 1 ;
    /**
     * Sort criteria for mSortId are 1-based: showSortDialog subtracts 1 to get the dialog's
     * 0-based index, so SORT_BY_LOCATION (2) appears as dialog entry 1.
     */
    protected static final int SORT_BY_NAME = 1 ;
    protected static final int SORT_BY_LOCATION = 2 ;
    protected static final int SORT_BY_TIME = 3 ;

    /**
     * Row to select on tablets, read from the parent FavoritesFragment; showData applies it only
     * when it is zero or more.
     */
    protected int mTabletItemPosition ;
    // Adapter
    private StickyListHeadersAdapter mAdapter ;
    private StickyListHeadersListView mListView ;
    private TextView mEmptyText ;
    private View mEmptyView ;

    private LinearLayout mSyncButton ;
    private LinearLayout mSortButton ;

    private View mButtons;
    /**
     * First visible row seen by the previous onScroll call, compared with the current one to tell
     * the scroll direction.
     */
    private int mLastFirstVisibleItem;
    /**
     * When true, onScroll returns at once and the button bar is never animated.
     */
    private boolean doNotshowButtons;
    /**
     * Whether the button bar is currently shown, so each hide or show animation starts only once
     * per direction change.
     */
    private boolean visibility = true;

    private ActionBar actionBar;

    // UI
    protected int mSortId = SORT_BY_NAME;
    /**
     * Sorting starts by name in the default direction; both fields change only when the sort
     * dialog is confirmed.
     */
    protected int mSortDirection = SORT_DEFAULT;
    protected int mTempSortDir;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.favorite_items_fragment, container, false);
        // On tablets this fragment must be nested in a FavoritesFragment inside a TabletActivity,
        // since both casts fail otherwise; it reuses the parent's action bar rather than its own.
        if(isTablet()){
            actionBar = ((FavoritesFragment) getParentFragment()).getActionBar();
            if(!((TabletActivity) getActivity()).isDashboardActive()){
                actionBar.showHomeButton(true);
            }

            mTabletItemPosition = ((FavoritesFragment) getParentFragment()).getTabletItemPosition();
        }

        mButtons = view.findViewById(R.id.btnLayout);

        mSyncButton = (LinearLayout) view.findViewById(R.id.syncButton);
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSynchronize();
            }
        });

        mSortButton = (LinearLayout) view.findViewById(R.id.sortButton);
        mSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        // Hidden until showData decides between list and empty view.
        mEmptyView = view.findViewById(R.id.exhibitorContainerEmpty) ;
        mEmptyView.setVisibility(View.GONE);
        FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
        // Without a fair configuration the empty text keeps whatever the layout inflated.
        if (config != null) {
            CharSequence s = this.getString(R.string.Favorites_No_Entries, config.getTitle(),config.getServerPlainUrl());
            mEmptyText = (TextView) mEmptyView.findViewById(R.id.emptyText);
            mEmptyText.setText(s);
        }


        mListView = (StickyListHeadersListView)view.findViewById(R.id.exhibitorList);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);


        // Must come last, because showData uses mListView and mEmptyView assigned above.
        showData();

        return view;
    }



    @Override
    public void onPause() {
        // Paired with onResume, so sync callbacks reach this fragment only while it is resumed.
        SyncManager.getInstance().setListener(null);
        FavoriteManager.getInstance().clearCache();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        SyncManager.getInstance().setListener(this);

        // The sync button is offered only when a watchlist URL is configured; mAdapter is already
        // set because onCreateView runs before onResume.
        if (!TextUtils.isEmpty(MesseLeipzigApp.getWatchlistURL())) {
            showSyncButton(true);
            if (!mAdapter.isEmpty()) {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            showSyncButton(false);
            if (!mAdapter.isEmpty()) {
            }
        }
    }

    @Override
    public void onSyncCompleted(int completion) {
        // Only the progress dialog is dismissed here; the list is not rebuilt.
        dismissProgressDialog();
    }

    @Override
    public void onSyncError(int errorCode, Response response) {
    }

    @Override
    public void onSyncSuccess(FavoriteSyncResponse response) {
    }

    private void onSynchronize(){

        // Navigation is skipped unless resumed, since committing a fragment transaction after
        // state has been saved throws.
        if (this.isResumed()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new FavoriteOrganizerLoginFragment();
            String fragmentTag =  fragment.getClass().getName();
            // The login fragment replaces the right pane on tablets or the main frame on phones,
            // tagged with its class name and put on the back stack so Back returns to this list.
            if (this.isTablet()){
                ft.replace(R.id.rightContainer, fragment, fragmentTag);
                ft.addToBackStack(null);
            } else {
                ft.replace(R.id.frame_container, fragment, fragmentTag);
                ft.addToBackStack(null);
            }
            ft.commit();
        }

    }

    /**
     * Creates and sets the adapters with the data.
     */
    private void showData(){
        // A fresh adapter comes from the subclass on every call.
        mAdapter = createAdapter();
        mListView.setAdapter(mAdapter);
        if(mAdapter.getCount()>0){
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        if(isTablet() && mTabletItemPosition >= 0){
            mListView.setSelection(mTabletItemPosition);
        }
    }

    /**
     * Shows/hides the sync button; the sort button is shown only when the list has items.
     * @param visible true for showing the sync button, false to hide it
     */
    private void showSyncButton(boolean visible){
        if (mSyncButton != null && mSortButton != null) {
            mSyncButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The sort button follows the list's row count, not the argument, so an empty list
            // never offers sorting.
            mSortButton.setVisibility(this.mListView.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if(doNotshowButtons)
            return;

        // Both animations move the bar by its current height, the hide one from 0 down to that
        // height and the show one back to 0; fillAfter keeps the end position.
        TranslateAnimation hideAnim = new TranslateAnimation( 0,0,0,mButtons.getHeight());
        hideAnim.setDuration(350);
        hideAnim.setFillAfter(true);

        TranslateAnimation showAnim = new TranslateAnimation(0, 0, mButtons.getHeight(), 0);
        showAnim.setDuration(350);
        showAnim.setFillAfter(true);

        // Scrolling down, e.g. first visible row going from 3 to 4, hides the bar and disables its
        // buttons so they cannot be tapped while off screen.
        if (mLastFirstVisibleItem < firstVisibleItem && visibility) {
            mButtons.startAnimation(hideAnim);
            mButtons.setVisibility(View.GONE);

            mSyncButton.setEnabled(false);
            mSortButton.setEnabled(false);

            visibility = false;
        }

        // Scrolling up, e.g. from 4 back to 3, while hidden brings the bar back and re-enables the
        // buttons.
        if (mLastFirstVisibleItem > firstVisibleItem && !visibility
                && !hideAnim.hasStarted()) {
            mButtons.startAnimation(showAnim);
            mButtons.setVisibility(View.VISIBLE);

            mSyncButton.setEnabled(true);
            mSortButton.setEnabled(true);

            visibility = true;
        }

        // Kept for the next callback's direction check.
        mLastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change of scroll state gives the list focus.
        mListView.requestFocus();
    }

    /**
     * createAdapter is called by showData each time data is shown; onSort runs after a confirmed
     * sort, with mSortId and mSortDirection already updated.
     */
    protected abstract StickyListHeadersAdapter createAdapter();
    protected abstract void onSort();
    /**
     * Shows the sort dialog and applies the chosen sort when confirmed.
     */
    private void showSortDialog() {
        this.trackScreen(this.getString(R.string.Tracking_SortDialog));
        List<String> sortList = getSortList();
        // The dialog gets the 0-based index of the current criterion and the current direction as
        // its preselection.
        final SortDialog sortDialog = new SortDialog(getActivity(),
                sortList, mSortId-1 , mSortDirection);


        sortDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button applies a sort; the dialog index is converted back to
                // 1-based, so index 2 becomes mSortId 3 (SORT_BY_TIME).
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mSortDirection = sortDialog.getSortDirection();
                    mSortId = sortDialog.getSortId()+1;
                    onSort();
                }
            }
        });
        sortDialog.show();
    }

    /**
     * Labels in dialog order; the label at index i stands for sort id i + 1.
     */
    protected abstract List<String> getSortList();

}
