/*
 * Lets the user narrow a search by product category and hall in one ListView that switches between
 * three levels, with mCurrentMode deciding how onItemClick and onClick read a tap. Category taps
 * change the tree from getCategory() directly. A hall choice is written to the search criteria
 * only when the hall level is left. onCreate snapshots the fully selected leaves and the hall
 * before anything changes. The dismiss listener sends onDone to applyFilter, which recomputes the
 * category ids and notifies the target fragment, and sends onCancel and onBackPressed to
 * cancelFilter, which restores that snapshot.
 */
package com.misalia.messe.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.SearchAdapter;
import com.misalia.messe.adapter.SearchFilterAdapter;
import com.misalia.messe.adapter.SearchProductCategoryAdapter;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter dialog for exhibitors and products: product categories and halls. Choices go into the
 * shared search criteria at once; Done applies them to the target fragment, Cancel and Back
 * restore what was chosen when the dialog opened.
 */
public class FilterFragmentDialog extends BaseFilterFragmentDialog implements
        View.OnClickListener, ListView.OnItemClickListener {

    private Button mDoneButton, mCancelButton;
    private ListView mList;
    private TextView mDialogTitle, mResetButton;
    private ImageButton mBackButton;
    /**
     * Both adapters are rebuilt each time their level is entered; applyHall reads mHallAdapter, so
     * it only runs while mCurrentMode is 2.
     */
    private SearchProductCategoryAdapter mCategoryAdapter;
    private SearchFilterAdapter<HallData> mHallAdapter;

    // 0 = criteria, 1 = categories, 2 = halls
    private int mCurrentMode;
    // category whose sub-categories are listed in mode 1, and the title of its top level
    private ProductCategoryData mCurrentCategory;
    private String mCategoryTitle;

    // the choice when the dialog opened, restored on cancel
    private final List<ProductCategoryData> mSelectedLeaves = new ArrayList<ProductCategoryData>();
    /**
     * Snapshot of the criteria's hall taken in onCreate and written back by restoreSelection.
     */
    private String mHallID, mHallDisplay;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not this class itself: its inherited onBackPressed would clash with the listener's.
        setFilterDialogDismissListener(new OnFilterDialogDismissListener() {
            @Override
            public void onDone() {
                applyFilter();
            }

            @Override
            public void onCancel() {
                cancelFilter();
            }

            @Override
            public void onBackPressed() {
                cancelFilter();
            }
        });

        // The snapshot must be taken here, before any tap in the dialog alters the tree.
        if (getCategory() != null) {
            collectSelectedLeaves(getCategory());
        }
        mHallID = getSearchCriteria().getHallID();
        mHallDisplay = getSearchCriteria().getHallDisplay();
    }

    /**
     * System back reaches the dialog, not the fragment; it closes like Cancel.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                FilterFragmentDialog.this.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filter_event_dialog, container, false);

        mBackButton = (ImageButton) rootView.findViewById(R.id.backButton);
        mBackButton.setTag(R.id.tracking, R.string.Tracking_Click_Back);
        mBackButton.setOnClickListener(this);
        setBackgroundColor(rootView.findViewById(R.id.divider));
        setBackgroundColor(rootView.findViewById(R.id.divider2));

        mDoneButton = (Button) rootView.findViewById(R.id.doneButton);
        mDoneButton.setTag(R.id.tracking, R.string.Tracking_Click_Done);
        mDoneButton.setText(R.string.Dialog_Done);
        mDoneButton.setOnClickListener(this);
        mDoneButton.setTextColor(getHighlightColor());

        mCancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        mCancelButton.setTag(R.id.tracking, R.string.Tracking_Click_Cancel);
        mCancelButton.setOnClickListener(this);

        mResetButton = (TextView) rootView.findViewById(R.id.resetButton);
        mResetButton.setOnClickListener(this);
        mResetButton.setTextColor(getHighlightColor());

        mDialogTitle = (TextView) rootView.findViewById(R.id.dialog_title);
        mList = (ListView) rootView.findViewById(R.id.list);
        mList.setOnItemClickListener(this);

        // Each new view starts at the criteria level, whatever level was shown before.
        showCriteria();
        return rootView;
    }

    /**
     * Level 0: one row per criterion with its current choice. Reset shows only here.
     */
    private void showCriteria() {
        mCurrentMode = 0;
        mDialogTitle.setText(R.string.Exhibitors_Fragment_Button_Filter);
        // The adapter is rebuilt from the current criteria so the rows show choices made at the
        // deeper levels.
        mList.setAdapter(new SearchAdapter(getContext(), getSearchCriteria(), getHighlightColor()));
        // INVISIBLE keeps the button's space, so the layout does not shift between levels.
        mBackButton.setVisibility(View.INVISIBLE);
        mResetButton.setVisibility(View.VISIBLE);
    }

    private void showLevel(int mode, String title, ListAdapter adapter) {
        mCurrentMode = mode;
        mDialogTitle.setText(title);
        mList.setAdapter(adapter);
        mBackButton.setVisibility(View.VISIBLE);
        mResetButton.setVisibility(View.INVISIBLE);
    }

    private void showCategories(String title) {
        // Always starts at the top of the tree, so a depth reached earlier is not kept.
        mCurrentCategory = getCategory();
        mCategoryTitle = title;
        mCategoryAdapter = new SearchProductCategoryAdapter(getContext(), mCurrentCategory, getHighlightColor());
        showLevel(1, title, mCategoryAdapter);
    }

    /**
     * The first entry, "All", has no hall id. The current hall is preselected.
     */
    private void showHalls(String title) {
        List<HallData> halls = new ArrayList<HallData>();
        halls.add(new HallData(null, getString(R.string.Search_Criteria_All)));
        halls.addAll(MesseLeipzigApp.getInstance().getDatabaseManager().selectAllHalls(false));
        mHallAdapter = new SearchFilterAdapter<HallData>(getContext(), halls, getHighlightColor());
        String hallID = getSearchCriteria().getHallID();
        // Starts at 1 so the null identifier of "All" is never dereferenced; with no match nothing
        // is preselected, and if several match, the last one wins.
        for (int i = 1; i < halls.size(); i++) {
            if (halls.get(i).getIdentifier().equals(hallID)) {
                mHallAdapter.setSelectedIndex(i);
            }
        }
        showLevel(2, title, mHallAdapter);
    }

    private void applyHall() {
        // Choosing "All" sets the hall id to null but leaves the old display text; for example,
        // picking a hall and then "All" keeps that hall's name as display.
        HallData hall = (HallData) mHallAdapter.getSelectedItem();
        getSearchCriteria().setHallID(hall.getIdentifier());
        if (hall.getIdentifier() != null) {
            getSearchCriteria().setHallDisplay(hall.getFilterName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Level 0 rows are strings; any label other than the halls label opens the categories.
        if (mCurrentMode == 0) {
            String item = (String) parent.getItemAtPosition(position);
            if (getString(R.string.Search_Item_Halls).equals(item)) {
                showHalls(item);
            } else {
                showCategories(item);
            }
        } else if (mCurrentMode == 1) {
            // changeCategory swaps the adapter's rows in place, and mCurrentCategory records the
            // depth that the back button walks up from.
            ProductCategoryData category = mCategoryAdapter.getItem(position);
            if (category != null && category.getChildCount() > 0) {
                // go one level deeper
                mCurrentCategory = category;
                mDialogTitle.setText(category.getName());
                mCategoryAdapter.changeCategory(category);
            } else if (category != null) {
                // a tap on a leaf row toggles it like its check box
                mCategoryAdapter.onClick(view.findViewById(R.id.checkboxLayout));
            }
        } else {
            // Only marks the row; the criteria change when the hall level is left through back or
            // Done.
            mHallAdapter.setSelectedIndex(position);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mBackButton) {
            // The comparison is by identity with the root. For example, at root, then A, then A1:
            // the first back shows A with its name, the second shows the root with mCategoryTitle,
            // and the third returns to the criteria.
            if (mCurrentMode == 1 && mCurrentCategory != getCategory()) {
                // one category level up
                mCurrentCategory = mCurrentCategory.getParent();
                mDialogTitle.setText(mCurrentCategory == getCategory() ? mCategoryTitle : mCurrentCategory.getName());
                mCategoryAdapter.changeCategory(mCurrentCategory);
            } else {
                if (mCurrentMode == 2) {
                    // Leaving the hall level by back is, with applyFilter, one of the only two
                    // places the hall choice is saved.
                    applyHall();
                }
                showCriteria();
            }
        } else if (view == mDoneButton) {
            done();
        } else if (view == mCancelButton) {
            cancel();
        } else if (view == mResetButton) {
            // Reset calls select() on the root category, and clears the hall only when the
            // criteria are not already filtered by hall, so a preset hall stays.
            if (getCategory() != null) {
                getCategory().select();
            }
            if (!getSearchCriteria().isAlreadyFilteredByHall()) {
                getSearchCriteria().setHallID(null);
            }
            showCriteria();
        }
    }

    private void applyFilter() {
        // When Done is pressed on the hall level, the pending hall row is applied before the
        // filter.
        if (mCurrentMode == 2) {
            applyHall();
        }
        SearchCriteria criteria = getSearchCriteria();
        // recomputes the category ids the database query uses
        criteria.setSelectedCategories(getCategory());
        // A target that is not a BaseFragment is not notified; onFilterSet gets whether the active
        // exhibitor filter is non-empty.
        if (getTargetFragment() instanceof BaseFragment) {
            ((BaseFragment) getTargetFragment()).onFilterSet(!criteria.getActiveExhibitorFilter().isEmpty());
        }
    }

    private void cancelFilter() {
        // The selection is restored first, so the fragment sees the original state when it is told
        // of the cancel.
        restoreSelection();
        if (getTargetFragment() instanceof BaseFragment) {
            ((BaseFragment) getTargetFragment()).onFilterCanceled();
        }
    }

    /**
     * Walks the tree depth first and records only leaves in state SELECTED_ALL; inner nodes are
     * never stored, and a leaf in any other state is skipped.
     */
    private void collectSelectedLeaves(ProductCategoryData category) {
        for (ProductCategoryData sub : category.getSubCategories()) {
            if (sub.hasSubCategories()) {
                collectSelectedLeaves(sub);
            } else if (sub.getSelectionState() == ProductCategoryData.SELECTED_ALL) {
                mSelectedLeaves.add(sub);
            }
        }
    }

    private void restoreSelection() {
        // A category without sub-categories has no choice to restore.
        if (getCategory() != null && getCategory().hasSubCategories()) {
            // Clears the whole tree, then reselects just the recorded leaves; the hall id and its
            // display text are restored in every case.
            getCategory().deselect();
            for (ProductCategoryData leaf : mSelectedLeaves) {
                leaf.select();
            }
        }
        getSearchCriteria().setHallID(mHallID);
        getSearchCriteria().setHallDisplay(mHallDisplay);
    }
}
