/*
 * Shows the details of one congress session whose id comes in the fragment arguments. onCreateView
 * loads the session from the database, inflates a tablet or phone layout and binds every view,
 * then createUI fills each section or hides it when its value is empty. Favorite state lives in
 * the FavoriteManager singleton. The favorite button toggles it, typing notes into a non-favorite
 * session makes it a favorite, and onPause writes non-empty notes back as the session comment.
 * Tapping the time exports the event to the calendar, tapping the location opens its floorplan
 * when one exists, and lecture links are resolved against the fair base URL.
 */
package com.misalia.messe.ui;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.CongressLecturesAdapter;
import com.misalia.messe.adapter.CongressPersonAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.CongressLecture;
import com.misalia.messe.model.CongressPerson;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.ColorUtils;
import com.misalia.utils.Utils;
import com.misalia.widget.FairRecyclerView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class CongressDetailsFragment extends CongressBaseFragment implements CongressPersonAdapter.OnPersonClickListener,
        CongressLecturesAdapter.OnLectureLinkClickedListener, TextWatcher, View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the session id and onCreateView reads it back.
     */
    protected static final String CONGRESS_ID = "congress_id";

    private TextView mTitle;
    private TextView mContributors;
    private LinearLayout mTimeLocationGroup;
    private LinearLayout mTimeGroup;
    private TextView mTime;
    private LinearLayout mLocationGroup;
    private TextView mLocation;
    private LinearLayout mTypeGroup;
    private TextView mType;
    private LinearLayout mSubtopicsGroup;
    private TextView mSubTopics;
    private LinearLayout mChairGroup;
    private FairRecyclerView mChairRecyclerView;
    private LinearLayout mDescriptionGroup;
    private TextView mDescription;
    private LinearLayout mLecturesGroup;
    private FairRecyclerView mLecturesRecyclerView;
    private LinearLayout mLanguageGroup;
    private TextView mLanguage;
    private EditText mNotes;

    private LinearLayout mFavoriteButton;
    private ImageView mFavoriteIcon;
    private TextView mFavoriteText;

    /**
     * Loaded in onCreateView. When it is null, no view is built, and onPause, onClick and
     * afterTextChanged skip their work.
     */
    private CongressSession mCongressSession;

    private CongressPersonAdapter mChairAdapter;
    private CongressLecturesAdapter mLecturesAdapter;
    /**
     * Base that onLinkClicked resolves lecture links against. It stays null when the app or its
     * fair configuration is unavailable, and then no link is opened.
     */
    private String mFairBaseUrl;
    /**
     * Cache filled by getSimpleFloorPlan with the first non-null floorplan it finds.
     */
    private FairConfiguration.SimpleFloorplan mSimpleFloorplan;

    /**
     * The id goes into the arguments bundle rather than a field, so the framework can restore it
     * when it re-creates the fragment.
     */
    public static CongressDetailsFragment newInstance(int congressId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONGRESS_ID, congressId);

        CongressDetailsFragment detailsFragment = new CongressDetailsFragment();
        detailsFragment.setArguments(bundle);

        return detailsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // -1 marks missing arguments only. If arguments exist without the key, Bundle.getInt
        // yields 0 and the lookup runs with id 0.
        int congressId = -1;
        if (getArguments() != null) {
            congressId = getArguments().getInt(CONGRESS_ID);
        }

        DatabaseManager databaseManager = getDatabaseManager();
        // Returning null leaves the fragment without a view and all view fields unset, which is
        // why onPause and checkFavoriteState null-check the views.
        if (congressId == -1 || databaseManager == null) {
            return null;
        }
        mCongressSession = databaseManager.selectCongressSessionById(congressId);
        if (mCongressSession==null) {
            return null;
        }

        View infalted;
        // The tablet layout has its own action bar, and its back arrow casts the host to
        // TabletActivity to go back. The phone layout instead retitles a DashboardActivity host
        // and disables its navigation drawer.
        if (isTablet()) {
            infalted = inflater.inflate(R.layout.congress_details_fragment_tablet, container, false);
            ActionBar actionBar = (ActionBar) infalted.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, getString(R.string.EventDetails));
            actionBar.setLeftImage(R.drawable.ic_ac_back);
            actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TabletActivity)getActivity()).backPress();
                }
            });
        } else {
            infalted = inflater.inflate(R.layout.congress_details_fragment, container, false);
            if (getActivity() instanceof DashboardActivity) {
                ((DashboardActivity)getActivity()).changeTitle(getString(R.string.EventDetails));
                ((DashboardActivity)getActivity()).disableNavigationDrawer();
            }
        }

        MesseLeipzigApp app = getFairApplication();
        if (app != null && app.getFairConfiguration()!=null) {
            mFairBaseUrl = app.getFairConfiguration().getFairBaseUrl();
        }
        mTitle = (TextView)infalted.findViewById(R.id.congress_title);
        mContributors = (TextView)infalted.findViewById(R.id.congress_contributor);
        mTimeLocationGroup = (LinearLayout) infalted.findViewById(R.id.timeLocationGroup);
        mTimeGroup = (LinearLayout)infalted.findViewById(R.id.timeGroup);
        mTime = (TextView)infalted.findViewById(R.id.timeText);
        mTime.setOnClickListener(this);
        mLocationGroup = (LinearLayout)infalted.findViewById(R.id.locationGroup);
        mLocation = (TextView)infalted.findViewById(R.id.locationText);
        mTypeGroup = (LinearLayout)infalted.findViewById(R.id.typeGroup);
        mType = (TextView)infalted.findViewById(R.id.typeText);
        mSubtopicsGroup = (LinearLayout)infalted.findViewById(R.id.subtopicsGroup);
        mSubTopics = (TextView)infalted.findViewById(R.id.subtopicsText);
        mChairGroup = (LinearLayout)infalted.findViewById(R.id.chairGroup);
        mChairRecyclerView = (FairRecyclerView)infalted.findViewById(R.id.chairList);
        // Nested scrolling is turned off for both lists so they do not scroll on their own inside
        // the detail layout.
        mChairRecyclerView.setNestedScrollingEnabled(false);
        mDescriptionGroup = (LinearLayout)infalted.findViewById(R.id.descriptionGroup);
        mDescription = (TextView)infalted.findViewById(R.id.descriptionText);
        mLecturesGroup = (LinearLayout)infalted.findViewById(R.id.lecturesGroup);
        mLecturesRecyclerView = (FairRecyclerView)infalted.findViewById(R.id.lecturesList);
        mLecturesRecyclerView.setNestedScrollingEnabled(false);
        mLanguageGroup = (LinearLayout)infalted.findViewById(R.id.languageGroup);
        mLanguage = (TextView)infalted.findViewById(R.id.languageText);
        mNotes = (EditText) infalted.findViewById(R.id.congressComment);
        // The watcher is registered before createUI fills the notes, so setting the stored comment
        // there also reaches afterTextChanged.
        mNotes.addTextChangedListener(this);
        mFavoriteButton = (LinearLayout)infalted.findViewById(R.id.favoriteBtn);
        mFavoriteIcon = (ImageView)infalted.findViewById(R.id.favoriteIcon);
        mFavoriteText = (TextView)infalted.findViewById(R.id.favoriteButtonText);

        // Must run after every lookup above, since createUI writes to all of these views.
        createUI(mCongressSession);

        return infalted;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Notes are stored only for a session that is currently a favorite. Empty text is ignored,
        // so clearing the field does not clear a saved comment. The session is passed back to
        // addFavorite once its comment is set.
        if (mNotes!=null && mCongressSession!=null && FavoriteManager.getInstance().isFavorite(mCongressSession)) {
            String notes = String.valueOf(mNotes.getText());
            if (!TextUtils.isEmpty(notes)) {
                mCongressSession.setComment(notes);
                FavoriteManager.getInstance().addFavorite(mCongressSession);
            }
        }
    }

    /**
     * Each section is shown only when it has content; otherwise its group is set to GONE. Adapters
     * for chairs and lectures are created only when those lists are non-empty.
     */
    private void createUI(final CongressSession congressSession) {
        if (congressSession==null) {
            return;
        }

        mTitle.setText(congressSession.getTitle());

        String contributor = congressSession.getContributor();
        if (!TextUtils.isEmpty(contributor)) {
            mContributors.setText(contributor);
        } else {
            mContributors.setVisibility(View.GONE);
        }

        String day = congressSession.getFormattedStartDay();
        String startTime = congressSession.getFormattedStartTime();
        String endTime = congressSession.getFormattedEndTime();
        String location = congressSession.getLocation();
        // The whole time/location block disappears only when the day, both times and the location
        // are all empty.
        if (TextUtils.isEmpty(day) && TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime) && TextUtils.isEmpty(location)) {
            mTimeLocationGroup.setVisibility(View.GONE);
        } else {
            // The time line needs start, end and location all present; the day is not checked.
            // Example: start 10:00, end 11:00 and no location keep the outer block visible, but
            // hide both the time and location groups.
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(location)) {
                mTime.setText(getString(R.string.day_time_congress_details, day, startTime, endTime));
                mTime.setTextColor(getHighlightColor());
            } else {
                mTimeGroup.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(location)) {
                mLocation.setText(location);
                // The location becomes a highlighted, clickable entry only when the fair
                // configuration has a floorplan for it. onClick repeats the same lookup before
                // showing it.
                if (getSimpleFloorPlan(location) != null) {
                    mLocation.setOnClickListener(this);
                    mLocation.setTextColor(getHighlightColor());
                }
            } else {
                mLocationGroup.setVisibility(View.GONE);
            }
        }

        String type = congressSession.getType();
        if (!TextUtils.isEmpty(type)) {
            mType.setText(type);
        } else {
            mTypeGroup.setVisibility(View.GONE);
        }

        String subTopics = congressSession.getSubTopics();
        if (!TextUtils.isEmpty(subTopics)) {
            mSubTopics.setText(subTopics);
        } else {
            mSubtopicsGroup.setVisibility(View.GONE);
        }

        ArrayList<CongressPerson> sessionChairs = congressSession.getSessionPersons();
        if (sessionChairs != null && !sessionChairs.isEmpty()) {
            mChairGroup.setVisibility(View.VISIBLE);
            // This fragment is passed as the person click listener for the chair rows.
            mChairAdapter = new CongressPersonAdapter(getContext(), sessionChairs, this, false, CongressPersonAdapter.TYPE_CONGRESS_DETAILS);
            mChairRecyclerView.setAdapter(mChairAdapter);
        } else {
            mChairGroup.setVisibility(View.GONE);
        }

        // the description is always hidden
        mDescriptionGroup.setVisibility(View.GONE);

        ArrayList<CongressLecture> sessionLectures = congressSession.getLectures();
        if (sessionLectures != null && !sessionLectures.isEmpty()) {
            // This fragment is passed for both listener parameters, and the highlight color tints
            // the rows.
            mLecturesAdapter = new CongressLecturesAdapter(getContext(), sessionLectures, this, this, getHighlightColor());
            mLecturesRecyclerView.setAdapter(mLecturesAdapter);
        } else {
            mLecturesGroup.setVisibility(View.GONE);
        }
        // The primary language comes first, then any translations. For example, language de with
        // translations [en] gives a two-entry list that Utils turns into one display string.
        List<String> listLanguages = new ArrayList<String>();
        String language = congressSession.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            listLanguages.add(language);
        }
        if (congressSession.getTranslations()!=null) {
            listLanguages.addAll(congressSession.getTranslations());
        }

        if (listLanguages.size() > 0) {
            String languagesString = Utils.languageCodeListToString(listLanguages);
            mLanguage.setText(languagesString);
        } else {
            mLanguageGroup.setVisibility(View.GONE);
        }

        mNotes.setText(congressSession.getComment());
        // The listener captures the session parameter, so it toggles the same session that was
        // rendered.
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFavoriteState(congressSession);
            }
        });
        ColorUtils.setFavoriteIconStateList(mFavoriteIcon);
        // The button's selection and label reflect the stored state when the view is built;
        // checkFavoriteState keeps them in step afterwards.
        mFavoriteButton.setSelected(FavoriteManager.getInstance().isFavorite(congressSession));
        mFavoriteText.setText(mFavoriteButton.isSelected() ? R.string.Remove_Favorites : R.string.Add_To_Favorites);
    }

    /**
     * Whatever code is passed, later calls return the first cached non-null result. A null result
     * is not cached, so the configuration is asked again on the next call. This fragment only ever
     * passes the session's own location.
     */
    private FairConfiguration.SimpleFloorplan getSimpleFloorPlan(String locationCode) {
        if (mSimpleFloorplan == null) {
            MesseLeipzigApp app = getFairApplication();
            if (app != null && app.getFairConfiguration()!=null) {
                mSimpleFloorplan = app.getFairConfiguration().getSimpleFloorplan(locationCode);
            }
        }
        return mSimpleFloorplan;
    }

    /**
     * Toggles the favorite in FavoriteManager and updates the label, the selection and the note
     * styling to match. It does nothing if the button views were never bound.
     */
    private void checkFavoriteState(CongressSession session) {
        if (mFavoriteButton==null || mFavoriteText==null) {
            return;
        }
        boolean doSelect;
        if (FavoriteManager.getInstance().isFavorite(session)) {
            FavoriteManager.getInstance().removeFavorite(session);
            doSelect = false;
            mFavoriteText.setText(R.string.Add_To_Favorites);
            // After a removal, existing notes are struck through, since onPause no longer saves
            // them for a non-favorite. Adding the favorite again removes the strike-through.
            if (mNotes!=null && mNotes.getText().length() > 0) {
                mNotes.setPaintFlags(mNotes.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            FavoriteManager.getInstance().addFavorite(session);
            doSelect = true;
            mFavoriteText.setText(R.string.Remove_Favorites);
            if (mNotes!=null) {
                mNotes.setPaintFlags(mNotes.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        mFavoriteButton.setSelected(doSelect);
    }

    @Override
    public void onLinkClicked(String url) {
        // Both the base URL and the link must be non-empty. Resolving follows java.net.URI rules:
        // with a base path of /a/b/, the link c gives /a/b/c, while /c replaces the whole path.
        if (!TextUtils.isEmpty(mFairBaseUrl) && !TextUtils.isEmpty(url)) {
            URI uri = null;
            try {
                uri = new URI(mFairBaseUrl);
                uri = uri.resolve(url);
            } catch (URISyntaxException | IllegalArgumentException e) {
                e.printStackTrace();
                uri = null;
            }
            if (uri != null) {
                UIHelper.doOpenWeb(getContext(), uri.toString());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any non-empty text in a non-favorite session makes it a favorite through
        // checkFavoriteState, which also clears the strike-through. Emptying the field never
        // removes a favorite.
        if (mCongressSession!=null && editable.length() > 0 && !FavoriteManager.getInstance().isFavorite(mCongressSession)) {
           checkFavoriteState(mCongressSession);
        }
    }

    @Override
    public void onClick(View v) {
        if (mCongressSession==null) {
            return;
        }
        // The time view is clickable even when its group is hidden. The calendar export gets the
        // raw start and end dates, not the formatted strings.
        if (v == mTime) {
            exportEventInCalendar(mCongressSession.getStartdate(), mCongressSession.getEnddate(),
                    mCongressSession.getTitle(), mCongressSession.getContributor(), mCongressSession.getLocation());
        } else if (v == mLocation) {
            if (getSimpleFloorPlan(mCongressSession.getLocation())!=null) {
                showSimpleFloorplan(getSimpleFloorPlan(mCongressSession.getLocation()));
            }
        }
    }
}
