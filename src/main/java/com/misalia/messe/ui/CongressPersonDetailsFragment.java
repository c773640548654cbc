/*
 * Shows the details of one congress person. onCreateView picks the tablet or phone layout and
 * binds every field and group view. It then loads the person whose id newInstance stored in the
 * arguments and hands it to updateUI. updateUI fills each field and hides the group of any value
 * that is empty, builds a header from last name, first name and academic title, and lists the
 * person's sessions in a CongressAdapter grouped by location.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.CongressAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.CongressPerson;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.widget.FairRecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class CongressPersonDetailsFragment extends CongressBaseFragment {

    /**
     * Argument key under which newInstance stores the id and onCreateView reads it back.
     */
    protected static final String PERSON_ID = "person_id";

    private LinearLayout mGeneralGroup;
    private LinearLayout mAcademicGroup;
    private LinearLayout mFirstNameGroup;
    private LinearLayout mLastNameGroup;
    private LinearLayout mCompanyGroup;
    private LinearLayout mCountryGroup;
    private LinearLayout mSessionsGroup;

    private TextView mHeaderName;
    private TextView mAcademic;
    private TextView mFirstName;
    private TextView mLastName;
    private TextView mCompany;
    private TextView mCountry;

    private CongressAdapter mSessionsAdapter;
    private FairRecyclerView mSessionsRecyclerView;

    /**
     * Stays null when the database manager or the arguments are missing, or when the lookup yields
     * null. updateUI then does nothing, so every view keeps its inflated state.
     */
    private CongressPerson mPerson;

    /**
     * Use this factory so the id travels in the fragment arguments, which Android keeps when it
     * recreates the fragment.
     */
    public static CongressPersonDetailsFragment newInstance(int personId) {
        CongressPersonDetailsFragment fragment = new CongressPersonDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(PERSON_ID, personId);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {      
        View view;

        // Only the tablet layout has its own action bar. Its back icon casts the host to
        // TabletActivity, so on tablets this fragment must live in one.
        if (isTablet()) {
            view = inflater.inflate(R.layout.congress_person_details_fragment_tablet, container, false);

            ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, getString(R.string.congress_person_details));
            actionBar.setLeftImage(R.drawable.ic_ac_back);
            actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TabletActivity) getActivity()).backPress();
                }
            });

        } else {
            view = inflater.inflate(R.layout.congress_person_details_fragment, container, false);
        }

        // On other hosts the title and drawer are left as they are.
        if (getActivity() instanceof DashboardActivity) {
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.congress_person_details));
            ((DashboardActivity) getActivity()).disableNavigationDrawer();
        }

        mHeaderName = (TextView) view.findViewById(R.id.person_name);
        mGeneralGroup = (LinearLayout) view.findViewById(R.id.generalGroup);

        mAcademicGroup = (LinearLayout) view.findViewById(R.id.academicGroup);
        mAcademic = (TextView) view.findViewById(R.id.academicText);

        mFirstNameGroup = (LinearLayout) view.findViewById(R.id.firstNameGroup);
        mFirstName = (TextView) view.findViewById(R.id.firstName);

        mLastNameGroup = (LinearLayout) view.findViewById(R.id.lastNameGroup);
        mLastName = (TextView) view.findViewById(R.id.lastName);

        mCompanyGroup = (LinearLayout) view.findViewById(R.id.companyGroup);
        mCompany = (TextView) view.findViewById(R.id.companyText);

        mCountryGroup = (LinearLayout) view.findViewById(R.id.countryGroup);
        mCountry = (TextView) view.findViewById(R.id.countryText);

        mSessionsGroup = (LinearLayout) view.findViewById(R.id.sessionsGroup);
        mSessionsRecyclerView = (FairRecyclerView) view.findViewById(R.id.sessionsList);

        DatabaseManager db = getDatabaseManager();
        Bundle args = getArguments();

        if (db != null && args != null) {
            // Bundle.getInt returns 0 when the key is absent, so a fragment built without
            // newInstance looks up id 0.
            mPerson = db.selectCongressPersonById(args.getInt(PERSON_ID));
        }

        updateUI(mPerson);

        return view;
    }

    /**
     * Views are only ever switched to GONE here, never back to VISIBLE, so this expects freshly
     * inflated views. A null person leaves the screen untouched.
     */
    private void updateUI(CongressPerson person) {
        if (person != null) {

            String header = "";

            if (!TextUtils.isEmpty(person.getLastName())) {
                header = header.concat(person.getLastName());

                mLastName.setText(person.getLastName());
            } else {
                // hide layout if no Value is available
                mLastNameGroup.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(person.getFirstName())) {
                // The comma is added only when a last name came first. Last "Meyer" and first
                // "Anna" give "Meyer, Anna", while a first name alone gives just "Anna".
                header = header.concat((header.isEmpty() ? "" : ", ") + person.getFirstName());

                mFirstName.setText(person.getFirstName());
            } else {
                // hide layout if no Value is available
                mFirstNameGroup.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(person.getAcademic())) {
                // The title is always appended with a leading space. "Meyer, Anna" with "Dr."
                // becomes "Meyer, Anna (Dr.)", and a title alone gives " (Dr.)", which is still
                // non-empty.
                header = header.concat(" (" + person.getAcademic() + ")");

                mAcademic.setText(person.getAcademic());
            } else {
                // hide layout if no Value is available
                mAcademicGroup.setVisibility(View.GONE);
            }

            // The header is empty only when last name, first name and title are all empty. In that
            // case the whole general group goes too.
            if (!TextUtils.isEmpty(header)) {
                mHeaderName.setText(header);
            } else {
                // hide layout if no Value is available
                mHeaderName.setVisibility(View.GONE);
                mGeneralGroup.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(person.getCompany())) {
                mCompany.setText(person.getCompany());
            } else {
                // hide layout if no Value is available
                mCompanyGroup.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(person.getCountry())) {
                // The stored value is used as a region code with no language. getDisplayCountry
                // names it in the device's default locale, so "DE" shows as "Germany" on an
                // English device.
                Locale locale = new Locale("", person.getCountry());
                mCountry.setText(locale.getDisplayCountry());

            } else {
                // hide layout if no Value is available
                mCountryGroup.setVisibility(View.GONE);
            }

            ArrayList<CongressSession> sessions = person.getSessions();
            if (sessions != null && !sessions.isEmpty()) {
                // A new adapter is created only when there are sessions. An empty or null list
                // hides the whole sessions group instead.
                mSessionsAdapter = new CongressAdapter(getContext(), getCongressHighlightColor(), sessions, this, false);
                mSessionsAdapter.setGroupBy(CongressAdapter.GROUP_BY_LOCATION);
                mSessionsRecyclerView.setAdapter(mSessionsAdapter);

            } else {
                mSessionsGroup.setVisibility(View.GONE);
            }
        }
    }
}
