/*
 * Lists all congress persons with a search box and a row of letter tabs. Persons are read from the
 * database once and cached. filterAndSearch narrows them by tab (first letter of the last name, or
 * "-" when there is none) and then by a query on last name, first name or company, and it switches
 * between the list and the empty placeholder. Each text change refilters the list and rebuilds the
 * tabs from the current query's hits, so only letters with matches appear. onPause saves the
 * selected tab and scroll position, and onResume restores them.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import android.widget.TabHost;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.CongressPersonAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.CongressPerson;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.TabHelper;
import com.misalia.widget.FairRecyclerView;

import java.util.ArrayList;

public class CongressPersonFragment extends CongressBaseFragment implements TabHost.OnTabChangeListener, TextWatcher, TextView.OnEditorActionListener {

    /**
     * Tab caption and filter key for persons whose last name is empty.
     */
    private static final String EMPTY_NAME = "-";

    private TabHost mTabHost;
    private TabHelper mTabHelper;

    private EditText mSearchText;
    private FairRecyclerView mFairRecyclerView;
    private TextView mPlaceHolder;

    private CongressPersonAdapter mAdapter;

    private String mTabId;
    /**
     * First visible row saved in onPause. onResume restores it only when it is above 0, so the top
     * row and the -1 an empty list reports are skipped.
     */
    private int mScrollPosition;

    /**
     * Filled on the first selectPersons call that has a database manager, and reused afterwards
     * without querying again.
     */
    private ArrayList<CongressPerson> mCongressPersons;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        if (isTablet()) {
            view = inflater.inflate(R.layout.congress_person_fragment_tablet, container, false);

            ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
            MesseLeipzigApp application = MesseLeipzigApp.fromActivity(getActivity());

            FairConfiguration config = null;

            if (application != null) {
                config = application.getFairConfiguration();
            }

            String title = config != null ? config.getMenuTitleCongressPersons() : "";
            ActionBar.init(actionBar, title);

        } else {
            view = inflater.inflate(R.layout.congress_person_fragment, container, false);
        }

        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        mTabHelper = new TabHelper(mTabHost);

        mSearchText = (EditText) view.findViewById(R.id.inputSearch);
        mSearchText.addTextChangedListener(this);
        mSearchText.setOnEditorActionListener(this);

        mFairRecyclerView = (FairRecyclerView) view.findViewById(R.id.congressReferentList);
        // The adapter starts with the full, unfiltered list.
        mAdapter = new CongressPersonAdapter(getContext(), selectPersons(), this, true, CongressPersonAdapter.TYPE_CONGRESS_PERSONS);
        mFairRecyclerView.setAdapter(mAdapter);

        mPlaceHolder = (TextView) view.findViewById(R.id.emptyText);
        // The placeholder stays hidden until a filter yields no hits.
        mPlaceHolder.setVisibility(View.GONE);

        // Must run after the list and placeholder are bound, because createTabs calls
        // filterAndSearch, which sets their visibility.
        createTabs();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTabHelper != null && !TextUtils.isEmpty(mTabId)) {
            // selectTab returns the tab that actually ends up selected, which can differ when the
            // saved letter no longer exists. Storing it keeps the two in sync.
            mTabId = mTabHelper.selectTab(mTabId);

            if (mScrollPosition > 0 && mFairRecyclerView != null) {
                mFairRecyclerView.scrollToPosition(mScrollPosition);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTabHelper != null) {
            mTabId = String.valueOf(mTabHelper.getSelectedTag());

            if (mFairRecyclerView != null && mFairRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                mScrollPosition = ((LinearLayoutManager) mFairRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
        }
    }

    /**
     * The listener is detached while old tabs are removed, so clearing tabs does not refilter the
     * list. The previously selected tag is read first and selected again at the end, or the list
     * is filtered anew for the tab selected in its place.
     */
    private void createTabs() {
        if (mTabHost != null && mTabHelper != null) {
            mTabHost.setOnTabChangedListener(null);

            String tabId = String.valueOf(mTabHelper.getSelectedTag());
            mTabHelper.removeAllTabs();
            mTabHelper.addTab(getString(R.string.Search_Criteria_All), getString(R.string.Search_Criteria_All), createTabBackground());
            mTabHost.setOnTabChangedListener(this);
            // Captions come from the hits of the query over all persons, not over the current tab,
            // so every letter with at least one hit gets a tab.
            addTabCaptions(filterAndSearch(getString(R.string.Search_Criteria_All), getQuery()));
            // A tab that lost all hits is gone: the list then shows the tab selected instead.
            if (!tabId.equals(mTabHelper.selectTab(tabId))) {
                mAdapter.setItems(filterAndSearch(getCurrentTab(), getQuery()));
            }
        }
    }

    /**
     * Captions follow list order, not alphabetical order, and duplicates are skipped. Last names
     * "Bauer", "becker", "" and "Arndt" give the tabs "B", "-", "A", added after the "All" tab.
     */
    private void addTabCaptions(ArrayList<CongressPerson> references) {
        if (mTabHost != null && mTabHelper != null && references != null) {
            ArrayList<String> captions = new ArrayList<>();

            for (CongressPerson ref : references) {
                String k;
                if (TextUtils.isEmpty(ref.getLastName())) {
                    k = EMPTY_NAME;
                } else {
                    k = String.valueOf(ref.getLastName().charAt(0)).toUpperCase();
                }

                if (!captions.contains(k)) {
                    captions.add(k);
                }
            }


            for (String tag : captions) {
                mTabHelper.addTab(tag, tag, createTabBackground());
            }
        }
    }

    private String getCurrentTab() {
        if (mTabHelper != null) {
            return String.valueOf(mTabHelper.getSelectedTag());
        }

        return null;
    }

    private String getQuery() {
        return mSearchText != null ? String.valueOf(mSearchText.getText()) : null;
    }

    private ArrayList<CongressPerson> selectPersons() {
        DatabaseManager db = getDatabaseManager();
        // Once the list is cached, the database is not read again, so later changes to it do not
        // appear while this fragment lives.
        if (mCongressPersons == null && db != null) {
            mCongressPersons = db.selectCongressPersons();
        }

        return mCongressPersons;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (mTabHelper != null) {
            // The tab's tag is the letter used for filtering. The current query still applies, and
            // the list jumps back to the top.
            mAdapter.setItems(filterAndSearch(String.valueOf(mTabHelper.getTag(tabId)), getQuery()));
            mTabHelper.selectTab(tabId);

            mFairRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mAdapter != null) {
            // Every keystroke refilters the list and then rebuilds the tabs. createTabs may filter
            // a second time if the selected letter lost all its hits.
            mAdapter.setItems(filterAndSearch(getCurrentTab(), String.valueOf(s)));
            createTabs();
        }
    }

    /**
     * The tab filter runs first and the query filter second. With tab "B" and query "med",
     * "Becker" from company "Medica" stays, while "Bauer" with no match drops out. An empty tab or
     * the "All" tab skips the letter filter. When neither filter applies, the cached list object
     * itself is returned.
     */
    private ArrayList<CongressPerson> filterAndSearch(String tabId, String query) {

        ArrayList<CongressPerson> items = selectPersons();

        // Both sides are lower-cased, so tab "B" matches "bauer". "-" is unchanged by lower-casing
        // and still matches EMPTY_NAME.
        if (!TextUtils.isEmpty(tabId) && !tabId.equals(getString(R.string.Search_Criteria_All))) {
            tabId = tabId.toLowerCase();

            ArrayList<CongressPerson> filtered = new ArrayList<>();
            for (CongressPerson person : items) {
                String k = person.getLastName();
                if (TextUtils.isEmpty(k) && tabId.equals(EMPTY_NAME)) {
                    filtered.add(person);
                } else if (!TextUtils.isEmpty(k) && k.toLowerCase().startsWith(tabId)) {
                    filtered.add(person);
                }
            }

            items = filtered;
        }

        ArrayList<CongressPerson> result = items;
        if (!TextUtils.isEmpty(query)) {
            query = query.toLowerCase();

            ArrayList<CongressPerson> filtered = new ArrayList<>();
            for (CongressPerson ref : items) {
                String lastname = ref.getLastName();
                String firstName = ref.getFirstName();
                String company = ref.getCompany();

                // The query is a plain substring match, so "ann" matches "Hermann" as well as
                // "Anna".
                if ((!TextUtils.isEmpty(lastname) && lastname.toLowerCase().contains(query))
                        || (!TextUtils.isEmpty(firstName) && firstName.toLowerCase().contains(query))
                        || (!TextUtils.isEmpty(company) && company.toLowerCase().contains(query))) {
                    filtered.add(ref);
                }
            }

            result = filtered;
        }

        // Prüfen ob Treffer vorhanden
        if (result.size() > 0) {
            mFairRecyclerView.setVisibility(View.VISIBLE);
            mPlaceHolder.setVisibility(View.GONE);
        } else {
            mFairRecyclerView.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.VISIBLE);
        }

        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Reacts to the IME Done action or to a hardware Enter key press.
        if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            // hide virtual keyboard
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null && v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // true is returned only when the keyboard was actually hidden. Every other
                    // case returns false, which leaves the event to default handling.
                    return true;
                }
            }
        }

        return false;
    }
}
