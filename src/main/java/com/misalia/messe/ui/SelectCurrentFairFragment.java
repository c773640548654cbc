/*
 * Lists the fair configurations the application has used, filters them by typed text, and switches
 * the app to the tapped fair by restarting at the splash screen. onCreateView copies the
 * configurations and feeds them to a FairAdapter grouped and sorted by actuality. On phones it
 * scrolls to the running or next fair, then removes the current fair from the adapter. Typing,
 * scrolling and losing focus all hide the soft keyboard through the shared InputMethodManager. A
 * tap stores the row as the adapter's selection, and onChangeClicked reads that selection back to
 * build the restart intent.
 */
package com.misalia.messe.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.FairAdapter;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.widget.ActionBar;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SelectCurrentFairFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * These are the extra keys under which the chosen fair's identifier and API fair id travel to
     * the splash screen.
     */
    public static final String KEY_FAIR_IDENTIFIER = "fairIdentifier";
    public static final String KEY_API_IDENTIFIER = "apiIdentifier";
    public static final int RESULT_CHANGE_FAIR = 10;

    public void onChangeClicked()
    {
        // This relies on setSelectedIndex having been called first, as onItemClick does; the
        // selected configuration supplies both extras.
        FairConfiguration oldConfig = mFairAdapter.getSelectedItem();
        // The concrete activity to start is looked up through the application's getClass mapping
        // for SplashActivity.
        Class<?> splash = ((MesseLeipzigApp) this.getActivity().getApplication()).getClass(SplashActivity.class);
        Intent resetIntent = new Intent(this.getActivity(), splash);
        resetIntent.putExtra(KEY_FAIR_IDENTIFIER, oldConfig.getIdentifier());
        resetIntent.putExtra(KEY_API_IDENTIFIER, oldConfig.getApiFairId());
        // signalise active fair change
        this.getActivity().startActivity(resetIntent);
        // The activity is finished and fair data reset only after the intent already holds the
        // chosen fair's identifiers.
        this.getActivity().finish();
        getFairApplication().resetFairData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v =  inflater.inflate(R.layout.select_current_fair_activity, container, false);

        // Only on tablets is the layout's ActionBar initialised, with the change-fair title.
        if(isTablet())
        {
            final ActionBar actionBar = (ActionBar) v.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, this.getResources().getString(R.string.Info_ChangeCurrentFair));
        }

        mSoftKeyboard = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        mSearchText = (EditText) v.findViewById(R.id.inputSearch);
        // Each keystroke reapplies the adapter filter with the whole current text, not just the
        // change.
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                sortingAndSearch(text);
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }
        });

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The send action filters once more, hides the keyboard and moves focus to the
                // list; returning true consumes it, while other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    sortingAndSearch(textView.getText());
                    mSoftKeyboard.hideSoftInputFromWindow(textView.getWindowToken(),0);
                    mFairList.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Losing focus, for example when the list takes it, also closes the keyboard.
        mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mSoftKeyboard.hideSoftInputFromWindow(v.getWindowToken(),0);
                    mFairList.requestFocus();
                }
            }
        });

        // When the application returns null, no adapter is created, and sortingAndSearch then does
        // nothing.
        mFairs = getFairApplication().getUsedConfigurations();
        if(mFairs != null)
        {
            // The adapter is handed a copy, so changes it makes to the list it was given stay off
            // the application's list.
            mFairs = new ArrayList<FairConfiguration>(mFairs);

            mFairAdapter = new FairAdapter(getActivity(), mFairs);
            mFairList = (StickyListHeadersListView) v.findViewById(R.id.list);
            // Any scroll state change, such as the start of a drag or fling, hides the keyboard
            // and returns focus to the list.
            mFairList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                    mFairList.requestFocus();
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                }
            });
            // The offline info view is made visible only when the adapter reports an
            // offline-available fair; otherwise it keeps its visibility from the layout.
            if(mFairAdapter.hasOfflineAvailable())
            {
                mFooter = v.findViewById(R.id.splashOfflineInfo);
                mFooter.setVisibility(View.VISIBLE);
            }
            mFairList.setAdapter(mFairAdapter);
            mFairList.setOnItemClickListener(this);

            // Sorting and grouping by actuality happen before the first scroll, so the section
            // headers match the order the user sees.
            mFairAdapter.sort(FairConfiguration.SortByActuality.DEFAULT, FairAdapter.GROUP_BY_ACTUALITY);

            mFairAdapter.notifyDataSetChanged();

            // The position is computed from mFairs before the current fair is removed from the
            // adapter.
            scrollToCurrentFair();

            FairConfiguration fairConfiguration = getFairApplication().getFairConfiguration();
            // The fair that is already active is removed from the choices, so tapping a row always
            // means a change.
            mFairAdapter.remove(fairConfiguration);
        }

        return v;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Storing the tapped position in the adapter first is what lets onChangeClicked read the
        // selection back.
        mFairAdapter.setSelectedIndex(position);
        onChangeClicked();
        mSoftKeyboard.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        trackScreen(getString(R.string.Tracking_SelectCurrentFairFragment));
    }

    private void scrollToCurrentFair()
    {
        // A null or empty list leaves the list's selection untouched.
        if(mFairs == null || mFairs.size() <= 0)
        {
            return;
        }

        // A fair running now (started before now, ending after it) wins at once. Otherwise the
        // fair with the earliest future start is kept; nextDate starts at the largest Date, so the
        // first future fair always qualifies. Example: with now on day 10 and fairs starting on
        // days 20 and 15, pos ends on the day-15 fair. If none is running or upcoming, pos stays
        // 0.
        Date now = new Date();
        Date nextDate = new Date(Long.MAX_VALUE);
        int pos = 0;
        for(int i = 0; i < mFairs.size(); i++)
        {
            FairConfiguration config = mFairs.get(i);
            // fair is running
            if (config.getStartDate().compareTo(now) < 0 && config.getEndDate().compareTo(now) > 0)
            {
                pos = i;
                break;
            }
            else if (config.getStartDate().compareTo(now) > 0 && config.getStartDate().compareTo(nextDate) < 0)
            {
                nextDate = config.getStartDate();
                pos = i;
            }
        }

        // we're on the tablet, do not scroll
        if(MesseLeipzigApp.getInstance().isTablet())
        {
            return;
        }

        mFairList.setSelection(pos);
    }

    /**
     * Filtering is handed to the adapter's Filter, which runs its work off the caller and
     * publishes the results back to the list.
     */
    protected void sortingAndSearch(CharSequence text) {
        if(mFairAdapter != null){
            mFairAdapter.getFilter().filter(text);
        }
    }

    private FairAdapter mFairAdapter;
    private List<FairConfiguration> mFairs;
    private StickyListHeadersListView mFairList;
    private View mFooter;
    private EditText mSearchText;
    private InputMethodManager mSoftKeyboard;
}
