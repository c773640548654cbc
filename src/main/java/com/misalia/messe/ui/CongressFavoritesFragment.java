/*
 * Lists the user's favorite congress sessions, taken from FavoriteManager. Each onResume rebuilds
 * the list and adapter, re-applies the last chosen sort, and then updates the button visibility.
 * The sort dialog picks date or location order and a direction. The sync button opens the
 * organizer login screen. Tapping an item opens CongressDetailsFragment for that session.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.CongressAdapter;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.utils.RecyclerViewOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CongressFavoritesFragment extends BaseFragment implements View.OnClickListener, CongressAdapter.OnCongressClickListener {

    private RecyclerView mRecyclerView;
    private CongressAdapter mAdapter;

    private FrameLayout mPlaceholder;

    private LinearLayout mSyncButton;
    private LinearLayout mSortButton;
    private LinearLayout mButtonLayout;

    /**
     * A fresh copy of FavoriteManager's sessions, replaced by every getFavoriteSessions call;
     * onSort reorders it in place.
     */
    private ArrayList<CongressSession> mFavoriteSessions;
    /**
     * The last applied sort. Id 0 sorts by time and 1 by location. Direction 1 selects the INVERSE
     * comparator, and any other value selects DEFAULT.
     */
    private int mSortId = 0;
    private int mSortDirection = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View infalted = inflater.inflate(R.layout.favorite_congress_fragment, container, false);

        mButtonLayout = (LinearLayout)infalted.findViewById(R.id.btnLayout);
        mSyncButton = (LinearLayout)infalted.findViewById(R.id.syncButton);
        mSyncButton.setOnClickListener(this);
        mSortButton = (LinearLayout)infalted.findViewById(R.id.sortButton);
        mSortButton.setOnClickListener(this);

        mPlaceholder = (FrameLayout)infalted.findViewById(R.id.congressContainerEmpty);

        mRecyclerView = (RecyclerView)infalted.findViewById(R.id.congressFavoritesList);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider));

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.addOnScrollListener(new RecyclerViewOnScrollListener(mButtonLayout));

        return infalted;
    }

    @Override
    public void onResume() {
        // The order matters. setFavorites must create mAdapter before onSort can use it, and
        // showButtons reads the adapter's item count.
        super.onResume();
        setFavorites();
        onSort(mSortId, mSortDirection);
        showButtons();
    }

    private void showButtons() {
        if (mSyncButton != null && mSortButton != null) {
            // The sync button depends only on a watchlist URL being configured. The sort button
            // needs at least one listed item.
            mSyncButton.setVisibility(!TextUtils.isEmpty(MesseLeipzigApp.getWatchlistURL()) ? View.VISIBLE : View.GONE);
            mSortButton.setVisibility(mAdapter != null && mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private ArrayList<CongressSession> getFavoriteSessions() {
        // Copies the manager's collection, so sorting here does not reorder FavoriteManager's own
        // data.
        mFavoriteSessions = new ArrayList<CongressSession>(FavoriteManager.getInstance().getCongress());
        return mFavoriteSessions;
    }

    private void setFavorites() {
        if (mRecyclerView == null) {
            return;
        }

        // getFavoriteSessions runs twice. The adapter gets the second copy, which is also the one
        // left in mFavoriteSessions for onSort to sort.
        if (!getFavoriteSessions().isEmpty()) {
            MesseLeipzigApp app = getFairApplication();
            FairConfiguration configuration = app!=null ? app.getFairConfiguration() : null;
            // Falls back to color 0 when the app or its configuration is unavailable.
            int highlightColor = configuration!=null ? configuration.getCongressHighlightColor() : 0;
            mAdapter = new CongressAdapter(getContext(), highlightColor, getFavoriteSessions(), this);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.VISIBLE);
            mPlaceholder.setVisibility(View.GONE);
        } else {
            // Clearing mAdapter makes onSort return early and hides the sort button in
            // showButtons.
            mAdapter = null;
            mRecyclerView.setAdapter(null);
            mRecyclerView.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSortButton) {
            showSortDialog();
        } else if (v == mSyncButton) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            FavoriteOrganizerLoginFragment fragment = new FavoriteOrganizerLoginFragment();
            String tag = fragment.getClass().getName();
            // The login screen replaces the right pane on tablets or the main container on phones.
            // It is added to the back stack so back returns to this list.
            if (isTablet()) {
                transaction.replace(R.id.rightContainer, fragment, tag);
                transaction.addToBackStack(null);
            } else {
                transaction.replace(R.id.frame_container, fragment, tag);
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    @Override
    public void onItemClick(int congressId) {
        showMainFragment(CongressDetailsFragment.newInstance(congressId));
    }

    private void showSortDialog() {
        trackScreen(getString(R.string.Tracking_SortDialog));

        final List<String> list = new ArrayList<String>();
        list.add(getString(R.string.Sort_Item_Date));
        list.add(getString(R.string.Sort_Item_Location));

        final SortDialog dlg = new SortDialog(getActivity(), list, mSortId, mSortDirection);
        dlg.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button applies the choice; any other button keeps the current
                // sort.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                onSort(dlg.getSortId(), dlg.getSortDirection());
            }
        });
        dlg.show();
    }

    /**
     * Does nothing without an adapter, so the stored sort stays unchanged while the list is empty.
     * For example, id 1 with direction 1 sorts by location with the INVERSE comparator and groups
     * rows by location.
     */
    private void onSort(int sortId, int sortDirection) {
        if (mAdapter == null) {
            return;
        }
        switch (sortId) {
            case 0: {
                if (sortDirection == 1) {
                    Collections.sort(mFavoriteSessions, CongressSession.SortByTime.INVERSE);
                } else {
                    Collections.sort(mFavoriteSessions, CongressSession.SortByTime.DEFAULT);
                }
                // group by time
                mAdapter.setGroupBy(CongressAdapter.GROUP_BY_DATE_AND_TIME);
                break;
            }
            case 1: {
                if (sortDirection == 1) {
                    Collections.sort(mFavoriteSessions, CongressSession.SortByLocation.INVERSE);
                } else {
                    Collections.sort(mFavoriteSessions, CongressSession.SortByLocation.DEFAULT);
                }
                // group by location
                mAdapter.setGroupBy(CongressAdapter.GROUP_BY_LOCATION);
                break;
            }
        }

        // Stored even for an id the switch does not handle, in which case the list order is left
        // unchanged and only the adapter is refreshed.
        mSortId = sortId;
        mSortDirection = sortDirection;
        mAdapter.notifyDataSetChanged();
    }
}
