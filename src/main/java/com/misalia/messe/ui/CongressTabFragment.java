/*
 * Shows the congress sessions of one program in a list, with a row of tabs built from those
 * sessions, a search field, a sort dialog and a filter dialog. All sessions are loaded once from
 * the database and sorted in place by onSort. filterAndSearch then builds a new list from the
 * selected tab tag, the search text and the active filter items. createTabs rebuilds the tab row
 * from that result and hands it to the adapter. The program name from the arguments is appended to
 * each settings key, so every program keeps its own saved filters, selected tab and list position,
 * which onPause writes and onCreateView and onResume read back.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.CongressAdapter;
import com.misalia.messe.adapter.FilterRecyclerAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.SettingsManager;
import com.misalia.messe.model.CongressFilterItem;
import com.misalia.messe.model.CongressLecture;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.dialogs.FilterEventsFragmentDialog;
import com.misalia.messe.ui.dialogs.SortDialog;
import com.misalia.utils.DateTime;
import com.misalia.utils.RecyclerViewOnScrollListener;
import com.misalia.utils.TabHelper;
import com.misalia.widget.FairRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class CongressTabFragment extends CongressBaseFragment implements TabHost.OnTabChangeListener, View.OnClickListener, TextWatcher, FilterEventsFragmentDialog.OnEventFilterActivatedListener, TextView.OnEditorActionListener {

    /**
     * Keys of the filter groups; getCongressFilters builds items with the same literal keys, and
     * filterAndSearch tells the groups apart by them.
     */
    private static final String CONGRESS_FILTER_KEY_TIME = "time";
    private static final String CONGRESS_FILTER_KEY_TYPE = "types";
    private static final String CONGRESS_FILTER_KEY_SUBTOPIC = "subtopics";

    public static final String PROGRAM_CONGRESS = "congress";
    public static final String PROGRAM_EHIBITION = "exhibition";

    /**
     * The ids line up with the order of the items built in showSortDialog, date first and location
     * second, because the dialog's selected index comes back as the sort id.
     */
    protected static final int SORT_BY_TIME = 0;
    protected static final int SORT_BY_LOCATION = 1;


    /**
     * Argument key for the program name, which is also used as the suffix of every settings key in
     * this class.
     */
    private static final String PROGRAM = "program";
    private TabHost mTabHost;
    private TabHelper mTabHelper;
    /**
     * Full session list of this program; onSort reorders it in place and filtering never removes
     * from it.
     */
    private ArrayList<CongressSession> mAllSessions;
    /**
     * Last result of filterAndSearch and the list the adapter shows; until the first filtering it
     * is the same list object as mAllSessions.
     */
    private ArrayList<CongressSession> mFilteredSessions;
    private CongressAdapter mAdapter;
    private FairRecyclerView mRecyclerView;
    private FrameLayout mPlaceHolder;
    /**
     * Filter items currently applied; loaded lazily from settings, replaced by onFilterActivated,
     * shrunk by the delete callback and saved in onPause.
     */
    private ArrayList<FilterItem> mActiveFilters;
    /**
     * Filter groups the fair configuration offers; when empty the filter button is hidden.
     */
    private ArrayList<EventFilterItem> mConfigFilters;
    private int mSortId = SORT_BY_TIME;
    // 0 = normal order, 1 = inverse order
    private int mSortDirection = 0;
    private LinearLayout mFilterButton;
    private LinearLayout mSortButton;
    private RecyclerView mFilterRecyclerView;
    private FilterRecyclerAdapter mFilterAdapter;
    private SearchCriteria mSearchCriteria;
    private LinearLayout mFilterBar;
    private LinearLayout mButtonLayout;
    private EditText mSearch;
    /**
     * Built once: maps each group header item to its options, with an "All" option first.
     */
    private LinkedHashMap<FilterItem,ArrayList<FilterItem>> mCongressFilters;

    /**
     * The program name stored here is what getTabName returns; without it getAllSessions loads
     * nothing, because it skips an empty program name.
     */
    public static CongressTabFragment newInstance(String program) {
        CongressTabFragment fragment = new CongressTabFragment();
        Bundle args = new Bundle();
        args.putString(PROGRAM, program);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter is set before onSort runs, because onSort ends in createTabs, which does nothing
     * while mAdapter is null. When the application or its configuration is missing, no adapter is
     * created and the list stays empty.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.congress_tab_fragment,container,false);
        mTabHost = (TabHost)view.findViewById(android.R.id.tabhost);
        mTabHelper = new TabHelper(mTabHost);
        mFilterBar = (LinearLayout)view.findViewById(R.id.filter_bar);
        mFilterRecyclerView = (RecyclerView)view.findViewById(R.id.filter_tag_list);
        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        // Hidden until onFilterActivated receives a non-empty list.
        mFilterBar.setVisibility(View.GONE);
        mSearch = (EditText)view.findViewById(R.id.inputSearch);
        mSearch.addTextChangedListener(this);
        mSearch.setOnEditorActionListener(this);
        mButtonLayout = (LinearLayout)view.findViewById(R.id.btnLayout);
        mFilterButton = (LinearLayout)view.findViewById(R.id.filterBtn);
        mFilterButton.setOnClickListener(this);
        // No configured filter groups means the filter dialog would have nothing to offer.
        if(getConfigFilters() == null || getConfigFilters().isEmpty()){
            mFilterButton.setVisibility(View.GONE);
        }
        mSortButton = (LinearLayout)view.findViewById(R.id.sortBtn);
        mSortButton.setOnClickListener(this);
        mRecyclerView = (FairRecyclerView)view.findViewById(R.id.congressList);
        mRecyclerView.addOnScrollListener(new RecyclerViewOnScrollListener(mButtonLayout));
        mPlaceHolder = (FrameLayout)view.findViewById(R.id.congressContainerEmpty);
        mPlaceHolder.setVisibility(View.GONE);
        MesseLeipzigApp app = getFairApplication();
        if(app != null) {
            FairConfiguration config = app.getFairConfiguration();
            if (config != null) {
                mAdapter = new CongressAdapter(getContext(), config.getCongressHighlightColor(), getAllSessions(), this);
                mRecyclerView.setAdapter(mAdapter);
                // Applies the current sort to the full list and, through createTabs, builds the
                // tabs and fills the adapter for the first time.
                onSort(mSortId, mSortDirection);
                // Saved filters are reapplied, which shows the filter bar and filters and rebuilds
                // the tabs again.
                if (!(getActiveFilters() == null || getActiveFilters().size() == 0)) {
                    onFilterActivated(getActiveFilters());
                }
            }
        }
        return  view;
    }

    /**
     * Reads the saved filters for this program and fair once; stays null when the application,
     * settings or configuration is missing, so the next call tries again.
     */
    private ArrayList<FilterItem> getActiveFilters(){
        if(mActiveFilters == null){
            MesseLeipzigApp app = getFairApplication();
            if(app != null){
                SettingsManager mSettingsManager = app.getSettingsManager();
                FairConfiguration config = app.getFairConfiguration();
                if(mSettingsManager != null && config != null) {
                    String tab = getTabName();
                    mActiveFilters = mSettingsManager.getFilterItems("congress_filter_bar".concat(tab), config.getApiFairId());
                }
            }
        }
        return mActiveFilters;
    }

    /**
     * Runs on every resume so the saved tab and position are restored each time the page comes
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();
        scrollToCurrentDate();
    }

    /**
     * Saves three values under keys suffixed with the program name: the active filters (only if
     * loaded and the program name is non-empty), the selected tab tag and the first visible
     * position.
     */
    @Override
    public void onPause() {
        super.onPause();
        MesseLeipzigApp app = getFairApplication();
        if(app != null){
            SettingsManager settingsManager = app.getSettingsManager();
            FairConfiguration config = app.getFairConfiguration();
            if(mActiveFilters != null && config != null){
                String tab = getTabName();
                if (!TextUtils.isEmpty(tab)) {
                    settingsManager.storeFilters("congress_filter_bar".concat(tab),config.getApiFairId(),mActiveFilters);
                }
            }
            if(mTabHelper != null){
                settingsManager.storeStringValue("last_selected_congress_tab".concat(getTabName()),String.valueOf(mTabHelper.getSelectedTag()));

                    if(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager){
                        int firstvisible = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        // findFirstVisibleItemPosition returns -1 when no row is visible; an
                        // out-of-range position is not written, so the previously stored value
                        // stays.
                        if(firstvisible > -1 && firstvisible < getFilteredSessions().size())
                            settingsManager.storeLongValue("last_selected_congress_time".concat(getTabName()),firstvisible);
                    }
            }
        }
    }

    /**
     * When this page becomes visible, its own active filters are put into the search criteria that
     * the filter dialog is handed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            getSearchCriteria().setActiveEventFilters(getActiveFilters());
        }
    }

    /**
     * Under time sort, a program without a saved tab falls back to today's date as the tab tag,
     * then scrollToTime runs. Under location sort, the tab and position are restored only when a
     * tab was saved.
     */
    private void scrollToCurrentDate(){
        SettingsManager settingsManager = getSettingsManager();
        if(mTabHost != null && settingsManager != null){
            String tab = settingsManager.getStringValue("last_selected_congress_tab".concat(getTabName()));
                if (mSortId == SORT_BY_TIME) {
                    long currenttime = System.currentTimeMillis();
                    if(TextUtils.isEmpty(tab))
                        tab = DateTime.formatDate(currenttime);
                    if(!TextUtils.isEmpty(tab))
                        mTabHost.setCurrentTabByTag(tab);
                    scrollToTime();
                } else if (mSortId == SORT_BY_LOCATION){
                    if(!TextUtils.isEmpty(tab)) {
                        mTabHost.setCurrentTabByTag(tab);
                        scrollToLastPosition();
                    }
            }
        }
    }

    /**
     * Uses the saved position; when it is 0, it looks for the first item whose start time is not
     * before now. Example: items at 09:00, 11:00 and 14:00 with the clock at 10:30 give position
     * 1; if every item is in the past, position stays 0.
     */
    private void scrollToTime(){
        SettingsManager settingsManager = getSettingsManager();
        if (mSortId == SORT_BY_TIME && mTabHost != null && settingsManager != null && mAdapter != null) {
            long currenttime = System.currentTimeMillis();
            int position = (int) settingsManager.getLongValue("last_selected_congress_time".concat(getTabName()));
            if (position == 0 && mAdapter != null) {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    CongressSession s = mAdapter.getItem(i);
                    long starttime = DateTime.formatTimeToLong(s.getStartdate());
                    if (starttime >= currenttime) {
                        position = i;
                        break;
                    }
                }
            }
            // The saved position belongs to an earlier filtered list and may exceed the current
            // item count.
            if (position >= 0 && position < mAdapter.getItemCount())
                mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Same stored position as scrollToTime, restored without any time search.
     */
    private void scrollToLastPosition(){
        SettingsManager settingsManager = getSettingsManager();
        if (mSortId == SORT_BY_LOCATION && mTabHost != null && settingsManager != null && mAdapter != null) {
            int position = (int) settingsManager.getLongValue("last_selected_congress_time".concat(getTabName()));

            if (position >= 0 && position < mAdapter.getItemCount())
                mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Returns null when the fragment was created without arguments.
     */
    private String getTabName(){
        Bundle bundle = getArguments();
        if(bundle != null){
            return bundle.getString(PROGRAM);
        }
        return null;
    }

    /**
     * Cached after the first successful load; stays null while the database manager or program
     * name is missing, so later calls retry.
     */
    private ArrayList<CongressSession> getAllSessions(){
        DatabaseManager databaseManager = getDatabaseManager();
        if(mAllSessions == null && databaseManager != null) {
            String tab = getTabName();
            if(!TextUtils.isEmpty(tab)){
                mAllSessions = databaseManager.selectCongressSessions(tab);
            }
        }
        return mAllSessions;
    }

    /**
     * Falls back to the full list, so before any filtering both fields refer to the same list.
     */
    private ArrayList<CongressSession> getFilteredSessions(){
        if(mFilteredSessions == null){
            mFilteredSessions = getAllSessions();
        }
        return mFilteredSessions;
    }

    /**
     * Rebuilds the whole tab row: an "All" tab plus one tab per caption found in the freshly
     * filtered sessions, then reselects the tag that was selected before and gives the result to
     * the adapter.
     */
    private void createTabs(){
        if(mTabHost != null && mTabHelper != null && mAdapter != null && mRecyclerView != null) {
            // Detached while tabs are removed and added, so the rebuild does not call
            // onTabChanged; it is attached again before the old tag is reselected.
            mTabHost.setOnTabChangedListener(null);
            String currenttag = String.valueOf(mTabHelper.getSelectedTag());
            mTabHelper.removeAllTabs();
            mTabHelper.addTab(getString(R.string.Search_Criteria_All),getString(R.string.Search_Criteria_All),createTabBackground());
            mTabHost.setOnTabChangedListener(this);
            mFilteredSessions = filterAndSearch(getCurrentTab(),getQuery());
            addTabCaptions(mFilteredSessions);
            mTabHelper.selectTab(currenttag);
            mAdapter.setItems(mFilteredSessions);
        }
    }

    /**
     * Collects distinct captions in the order the sessions appear, so the tab order follows the
     * current sort. Example under location sort: "Hall 2", "Hall 1", "Room A" and an empty
     * location give tabs "H", "R" and "-".
     */
    private void addTabCaptions(ArrayList<CongressSession> congressSessions) {
        if(mTabHost != null && mTabHelper != null && congressSessions != null) {
            ArrayList<String> captions = new ArrayList<>();
            String caption = null;
            for(CongressSession session : congressSessions){
                if (mSortId == SORT_BY_TIME) {
                    caption = session.getFormattedStartDay();
                }else if(mSortId == SORT_BY_LOCATION){
                    if(!TextUtils.isEmpty(session.getLocation()))
                        caption = String.valueOf(session.getLocation().charAt(0));
                    else
                        caption = "-";
                }
                // Each caption appears once, no matter how many sessions share it.
                if(!captions.contains(caption)){
                    captions.add(caption);
                }
            }

            for(String c : captions){
                mTabHelper.addTab(c,c,createTabBackground());
            }
        }
    }

    /**
     * Filters for the tapped tab with the current search text and jumps to the top; unlike
     * createTabs, it leaves the tab row as it is.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (mTabHelper != null && mSearch != null) {
            mFilteredSessions = filterAndSearch(String.valueOf(mTabHelper.getTag(tabId)), String.valueOf(mSearch.getText()));
            mAdapter.setItems(mFilteredSessions);
            mTabHelper.selectTab(tabId);
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Dispatches the two toolbar buttons by view id; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.sortBtn :
                showSortDialog();
                break;
            case R.id.filterBtn :
                showFilterDialog();
                break;
        }
    }

    /**
     * Only the positive button applies the choice; the dialog starts from the current sort id and
     * direction.
     */
    private void showSortDialog() {
        trackScreen(getString(R.string.Tracking_SortDialog));

        final List<String> mSortItems = new ArrayList<>();
        mSortItems.add(getString(R.string.Sort_Item_Date));
        mSortItems.add(getString(R.string.Sort_Item_Location));
        final SortDialog dlg = new SortDialog(getActivity(), mSortItems,mSortId,mSortDirection);
        dlg.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE :
                        onSort(dlg.getSortId(), dlg.getSortDirection());
                        break;
                }
            }
        });
        dlg.show();
    }

    /**
     * The configured filter groups are put into the search criteria and handed to the application
     * before the dialog opens; the dialog's result comes back through onFilterActivated because
     * this fragment is its listener.
     */
    private void showFilterDialog() {
        FragmentManager fm = getChildFragmentManager();
        MesseLeipzigApp app = getFairApplication();
        if(app != null){
            SearchCriteria criteria = getSearchCriteria();
            criteria.setEventFilters(getCongressFilters());
            app.setSearchCriteria(criteria);
            FilterEventsFragmentDialog dialog = new FilterEventsFragmentDialog();
            dialog.setFilterListener(this);
            dialog.show(fm, dialog.getClass().getName());
        }
    }

    /**
     * Sorting the full list in place means every later filtered list keeps this order. mSortId is
     * stored before createTabs because captions and grouping depend on it; an unknown id leaves
     * the order unchanged but is still stored.
     */
    private void onSort(int sortId, int direction) {
        switch (sortId){
            case SORT_BY_TIME :
                if(direction == 1){
                    Collections.sort(getAllSessions(),CongressSession.SortByTime.INVERSE);
                }else{
                    Collections.sort(getAllSessions(),CongressSession.SortByTime.DEFAULT);
                }
                break;
            case SORT_BY_LOCATION :
                if(direction == 1){
                    Collections.sort(getAllSessions(),CongressSession.SortByLocation.INVERSE);
                }else{
                    Collections.sort(getAllSessions(),CongressSession.SortByLocation.DEFAULT);
                }
                break;
        }
        mSortId = sortId;
        mSortDirection = direction;
        createTabs();
    }

    /**
     * Works in three stages for each session: tab check, search text, then filter groups; a
     * session is kept only when it passes all three. The list view and the empty placeholder are
     * switched here, so every caller updates them too.
     */
    private ArrayList<CongressSession> filterAndSearch(String tag, String query) {
        ArrayList<CongressSession> sessions = new ArrayList<>();
        // Group state: NOT_USED when no item of that group is active, so the group does not
        // restrict the result.
        final int NOT_USED = -1;
        final int MATCHING = 1;
        final int NOT_MATCHING = 0;
        // Lowercased once here, so each comparison below only lowercases the session field.
        if(!TextUtils.isEmpty(query))
            query = query.toLowerCase();
        // With no sessions, the loop and the grouping update are skipped and only the placeholder
        // is shown.
        if (getAllSessions() != null && !getAllSessions().isEmpty()) {
            sessionLoop:
            for (CongressSession session : getAllSessions()) {
                // A session passes the tab check when the tag is null or the "All" tab. Otherwise,
                // under time sort its formatted start day must equal the tag, and under location
                // sort its location must start with the tag. An empty location passes only the
                // "-" location tab.
                if(tag == null || getString(R.string.Search_Criteria_All).equals(tag) ||
                        !(mSortId == SORT_BY_TIME && !tag.equals(session.getFormattedStartDay()) ||
                        mSortId == SORT_BY_LOCATION && !(TextUtils.isEmpty(session.getLocation()) ? "-".equals(tag) : session.getLocation().startsWith(tag)))){
                    // The search is a case-insensitive substring match tried in turn on title,
                    // type, subtopics, location and then lecture titles and descriptions; the
                    // first field that contains the query accepts the session.
                    if(TextUtils.isEmpty(session.getTitle()) || !session.getTitle().toLowerCase().contains(query)){
                        if(TextUtils.isEmpty(session.getType()) || !session.getType().toLowerCase().contains(query)){
                            if(TextUtils.isEmpty(session.getSubTopics()) || !session.getSubTopics().toLowerCase().contains(query)){
                                if(TextUtils.isEmpty(session.getLocation()) || !session.getLocation().toLowerCase().contains(query)){
                                    boolean hasMatchingLecture = false;
                                    if(session.getLectures() != null && !session.getLectures().isEmpty()){
                                        for(CongressLecture lecture : session.getLectures()){
                                            if(!(TextUtils.isEmpty(lecture.getTitle()) || !lecture.getTitle().toLowerCase().contains(query)) ||
                                                    !(TextUtils.isEmpty(lecture.getDescription()) || !lecture.getDescription().toLowerCase().contains(query))){
                                                hasMatchingLecture = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Reached only when no field and no lecture contained the
                                    // query.
                                    if(!hasMatchingLecture) continue;
                                }
                            }
                        }
                    }
                    // Reads the field, not getActiveFilters, so filters apply only after they are
                    // loaded or set.
                    if(mActiveFilters != null && !mActiveFilters.isEmpty()){
                        // Items within a group are ORed and groups are ANDed. Example: types A and
                        // B are active and the session has type B; item A sets NOT_MATCHING, item
                        // B sets MATCHING, and the session is kept; a session of type C ends
                        // NOT_MATCHING and is dropped.
                        int types = NOT_USED;
                        int subtopics = NOT_USED;
                        for (FilterItem item : mActiveFilters) {
                            // The "All" entries added for types and subtopics in
                            // getCongressFilters are EventFilterItem objects, so this check skips
                            // them; the time "All" entry matches neither morning nor afternoon and
                            // drops nothing.
                            if(item instanceof CongressFilterItem) {
                                // Compares by localized name with a boundary at hour 12, so a
                                // session starting at 12:00 counts as afternoon.
                                if (CONGRESS_FILTER_KEY_TIME.equals(item.getKey())) {
                                    // a session outside the selected day half is dropped entirely
                                    if(getString(R.string.event_filter_morning).equals(item.getName()) && DateTime.getHour(session.getStartdate()) >= 12 ||
                                            getString(R.string.event_filter_afternoon).equals(item.getName()) && DateTime.getHour(session.getStartdate()) < 12){
                                        continue sessionLoop;
                                    }
                                } else if (CONGRESS_FILTER_KEY_TYPE.equals(item.getKey())) {
                                    if (types != MATCHING) {
                                        // Types are matched by id against the session's single
                                        // type id.
                                        if (session.getTypeId() == (((CongressFilterItem) item).getId())) {
                                            types = MATCHING;
                                        } else {
                                            types = NOT_MATCHING;
                                        }
                                    }
                                } else if (CONGRESS_FILTER_KEY_SUBTOPIC.equals(item.getKey())){
                                    if (subtopics != MATCHING) {
                                        // Set before the search, so a session without subtopic ids
                                        // fails any active subtopic filter.
                                        subtopics = NOT_MATCHING;
                                        if (session.getSubTopicIds() != null && session.getSubTopicIds().length > 0) {
                                            for (int i= 0; i < session.getSubTopicIds().length; i++) {
                                                if (session.getSubTopicIds()[i] ==  ((CongressFilterItem) item).getId()) {
                                                    subtopics = MATCHING;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A group rejects the session only when it was used and none of its items
                        // matched.
                        if(types == NOT_MATCHING || subtopics == NOT_MATCHING) {
                            continue;
                        }
                    }
                    sessions.add(session);
                }
            }
            // The adapter grouping depends on the tab. The "All" tab groups by date and time under
            // time sort and by location otherwise. A single tab groups by time for time sort and by
            // location for location sort.
            // The grouping is only updated when the full session list is non-empty.
            if(tag.equals(getString(R.string.Search_Criteria_All))){
                if (mSortId == SORT_BY_TIME) {
                    mAdapter.setGroupBy(CongressAdapter.GROUP_BY_DATE_AND_TIME);
                } else {
                    mAdapter.setGroupBy(CongressAdapter.GROUP_BY_LOCATION);
                }
            } else {
                if (mSortId == SORT_BY_TIME) {
                    mAdapter.setGroupBy(CongressAdapter.GROUP_BY_TIME);
                } else if(mSortId == SORT_BY_LOCATION) {
                    mAdapter.setGroupBy(CongressAdapter.GROUP_BY_LOCATION);
                }
            }
        }
        // Empty results hide the list and show the placeholder instead.
        if(sessions.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mPlaceHolder.setVisibility(View.GONE);
        }else{
            mRecyclerView.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.VISIBLE);
        }
        return sessions;
    }

    /**
     * Returns null only when the tab helper does not exist yet.
     */
    private String getCurrentTab() {
        String tag = null;
        if (mTabHelper != null)
            tag = String.valueOf(mTabHelper.getSelectedTag());
        return tag;
    }

    /**
     * Returns null only before the search field is bound.
     */
    private String getQuery() {
        String query = null;
        if (mSearch != null)
            query = String.valueOf(mSearch.getText());
        return query;
    }

    /**
     * Built once, in the order the configuration lists the groups. Type and subtopic groups are
     * added only when the database returns options for this program, each with an "All" option
     * first; the time group always has fixed options.
     */
    private LinkedHashMap<FilterItem, ArrayList<FilterItem>> getCongressFilters() {
        if(mCongressFilters == null){
            DatabaseManager databaseManager = getDatabaseManager();
            if(databaseManager != null) {
                mCongressFilters = new LinkedHashMap<>();
                ArrayList<FilterItem> congressTypes = databaseManager.selectCongressTypesAsFilterItem("types", getTabName());
                ArrayList<FilterItem> congressSubtopics = databaseManager.selectCongressSubTopicsAsFilterItem("subtopics", getTabName());
                if (getConfigFilters() != null && getConfigFilters().size() > 0) {
                    for (EventFilterItem filter : getConfigFilters()) {
                        if (CONGRESS_FILTER_KEY_TYPE.equals(filter.getKey()) && congressTypes != null && !congressTypes.isEmpty()) {
                            congressTypes.add(0, new EventFilterItem("types", getString(R.string.Exhibitors_Fragment_Tab_All)));
                            mCongressFilters.put(new EventFilterItem("types", filter.getName()), congressTypes);
                        } else if (CONGRESS_FILTER_KEY_SUBTOPIC.equals(filter.getKey()) && congressSubtopics != null && !congressSubtopics.isEmpty()) {
                            congressSubtopics.add(0, new EventFilterItem("subtopics", getString(R.string.Exhibitors_Fragment_Tab_All)));
                            mCongressFilters.put(new EventFilterItem("subtopics", filter.getName()), congressSubtopics);
                        } else if (CONGRESS_FILTER_KEY_TIME.equals(filter.getKey())) {
                            ArrayList<FilterItem> times = new ArrayList<>();
                            // Ids 0 to 2 and the names here must stay in step with the name
                            // comparison in filterAndSearch, which uses the same string resources.
                            times.add(new CongressFilterItem("time", 0, getString(R.string.Exhibitors_Fragment_Tab_All)));
                            times.add(new CongressFilterItem("time", 1, getString(R.string.event_filter_morning)));
                            times.add(new CongressFilterItem("time", 2, getString(R.string.event_filter_afternoon)));
                            mCongressFilters.put(filter, times);
                        }
                    }
                }
            }
        }
        return mCongressFilters;
    }

    /**
     * Required by TextWatcher; nothing needs to happen before the text changes.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Filters on every keystroke, then createTabs filters again with the same text read from the
     * field and rebuilds the tabs; it does nothing before the adapter exists.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(mAdapter != null) {
            mFilteredSessions = filterAndSearch(getCurrentTab(), String.valueOf(s));
            mAdapter.setItems(mFilteredSessions);
            createTabs();
        }
    }

    /**
     * Required by TextWatcher; the work is done in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A non-empty list becomes the active filters and shows the filter bar; the chip adapter is
     * created once with its delete callback and later calls only give it the new items. createTabs
     * then filters and rebuilds the tabs with the new filters.
     */
    @Override
    public void onFilterActivated(ArrayList<FilterItem> filters) {
        if(filters != null && filters.size() > 0){
            mActiveFilters = filters;
            mFilterBar.setVisibility(View.VISIBLE);
            if(mFilterAdapter == null) {
                // Used for the chips when no fair configuration is available.
                int color = Color.BLACK;
                MesseLeipzigApp app = getFairApplication();
                if(app != null){
                    FairConfiguration config = app.getFairConfiguration();
                    if(config != null)
                        color = config.getHighlightColor();
                }
                mFilterAdapter = new FilterRecyclerAdapter(mActiveFilters, color);
                mFilterAdapter.setOnDeleteFilterListener(new FilterRecyclerAdapter.OnDeleteFilterListener() {
                    // Removes the chip by its index so the removal animation matches, and hides
                    // the bar after the last one. When the filter is not in the list,
                    // onFilterActivated resynchronizes the bar instead. Either way the criteria,
                    // the list and the tabs are then updated.
                    @Override
                    public void onDeleteFilter(FilterItem filter, int position) {
                        if(getSearchCriteria() != null && mActiveFilters != null) {
                            if (mActiveFilters.contains(filter) && mFilterAdapter != null) {
                                int pos = mActiveFilters.indexOf(filter);
                                mActiveFilters.remove(filter);
                                mFilterAdapter.notifyItemRemoved(pos);
                                if (mActiveFilters.size() == 0) {
                                    mFilterBar.setVisibility(View.GONE);
                                }
                            }else{
                                onFilterActivated(mActiveFilters);
                            }
                            getSearchCriteria().setActiveEventFilters(mActiveFilters);
                            mFilteredSessions = filterAndSearch(getCurrentTab(), getQuery());
                            mAdapter.setItems(mFilteredSessions);
                            createTabs();
                        }
                    }
                });
            }
            mFilterAdapter.setItems(mActiveFilters);
            mFilterRecyclerView.setAdapter(mFilterAdapter);
        }else{
            mFilterBar.setVisibility(View.GONE);
        }
        createTabs();
    }

    /**
     * Cached: taken from the application the first time, or a new one if the application holds
     * none.
     */
    private SearchCriteria getSearchCriteria(){
        if(mSearchCriteria == null){
            mSearchCriteria =  getFairApplication().getSearchCriteria();
            if(mSearchCriteria == null){
                mSearchCriteria = new SearchCriteria();
            }
        }
        return mSearchCriteria;
    }

    /**
     * Cached once the configuration supplies a list; while it is missing, each call asks again.
     */
    private ArrayList<EventFilterItem> getConfigFilters(){
      if(mConfigFilters == null){
            FairConfiguration config = getFairConfiguration();
          if(config != null){
              mConfigFilters = config.getEventFilterItems();
          }
      }
       return  mConfigFilters;
    }

    /**
     * Done or an Enter key-down only hides the keyboard, because the search already runs from the
     * text watcher. It returns true only when the keyboard was hidden, so other actions keep their
     * default handling; without an activity it returns false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE || event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getActivity() == null)
                return false;

            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && v!= null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                handled = true;
            }
        }
        return handled;
    }
}
