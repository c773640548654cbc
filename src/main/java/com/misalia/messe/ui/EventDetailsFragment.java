/*
 * Shows one event taken from the shared application object and lets the user favorite it, keep a
 * comment on it, export a date to the calendar, open a floorplan or map for its location, open a
 * contact's details and share it. onCreateView reads mEvent once and builds the whole screen,
 * including time rows and contact rows. Those rows send their clicks back through onClick by view
 * id, using the row's tag as the payload. Favoriting and the comment are linked: checkStates
 * strikes the comment through when the favorite is removed, and onPause saves only a comment that
 * is not struck through. The tablet and phone paths differ in layout, in where the share action
 * lives and in which container gets the author details.
 */
package com.misalia.messe.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventLocation;
import com.misalia.messe.model.EventStartEnd;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.CircularImageView;
import com.misalia.utils.DateTime;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Serves as the click listener for the location text, every time row and every contact row;
 * onClick tells them apart by view id.
 */
public class EventDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only in onCreateView from getFairApplication().event, and read by every handler
     * afterwards.
     */
    private EventData mEvent;

    /**
     * Address from the EventLocation, used as the maps fallback when no floorplan matches the
     * location string.
     */
    private String mAddressText;

    private LinearLayout mContactsLayout;

    /**
     * Receives one inflated row per EventStartEnd of the event.
     */
    private LinearLayout mTimeLayout;

    private LinearLayout mGenreLayout;
    private TextView mGenreText;

    private LinearLayout mSeriesLayout;
    private TextView mSeriesText;

    /**
     * Read from the fair configuration and used to tint the status icons; the other highlighted
     * views call getHighlightColor() instead.
     */
    private int mHighlightColor;

    /**
     * Tints the share icon in the options menu.
     */
    private int mNavigationForegroundColor;

    private LayoutInflater mInflater;

    /**
     * The strike-through paint flag on this field doubles as a marker that the comment must not be
     * saved in onPause.
     */
    private EditText mComment;

    /**
     * Records the favorite state only as it was when the view was built; checkStates asks
     * FavoriteManager directly instead.
     */
    private boolean mFavorited;

    private TextView favoriteText;

    private LinearLayout mLayoutButton;
    private LinearLayout mFavoriteButton;
    private ImageView mFavoriteImage;

    /**
     * Full width, content height, with a one-dp top margin; shared by every row and view added in
     * onCreateView.
     */
    private LinearLayout.LayoutParams params;
    private ViewGroup mContactGroup;

    /**
     * The framework needs a public no-argument constructor to recreate a fragment.
     */
    public EventDetailsFragment() {

    }

    /**
     * Author Details Einsprungspunkt
     */
    public void onAuthorClicked(View v) {
        // Ignores clicks while not resumed, so no fragment transaction is committed outside the
        // active state.
        if (!isResumed()) {
            return;
        }
        EventContactData ct = (EventContactData) v.getTag();
        // Passes the contact to AuthorDetailsFragment through the shared application object rather
        // than through fragment arguments.
        getFairApplication().author = ct;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        AuthorDetailsFragment detailsfragment = new AuthorDetailsFragment();
        // On tablets only the right pane is replaced; on phones the details replace the whole
        // frame_container.
        if (isTablet()) {
            ft.replace(R.id.rightContainer, detailsfragment, detailsfragment.getClass().getName());
        } else {
            ft.replace(R.id.frame_container, detailsfragment, detailsfragment.getClass().getName());
        }
        // Added to the back stack so that Back returns to this event.
        ft.addToBackStack(null);
        ft.commit();
    }


    @Override
    public void onClick(View v) {
        // Contact rows get the id eventDetail in onCreateView, and the location text keeps its
        // layout id; timeGroup leads to onTimeClicked with the row's EventStartEnd tag.
        switch (v.getId()) {
            case R.id.eventDetail:
                onAuthorClicked(v);
                break;
            case R.id.timeGroup:
                onTimeClicked(v);

                break;
            case R.id.locationText:
                // A floorplan for the location string wins over maps; with neither, the click does
                // nothing, though onCreateView attaches the listener only when one of them exists.
                String location = mEvent != null ? mEvent.getLocation() : null;
                FairConfiguration.SimpleFloorplan sf = getFairApplication().getFairConfiguration()
                        .getSimpleFloorplan(location);
                if (sf != null) {
                    showSimpleFloorplan(sf);
                } else if (mAddressText != null) {
                    UIHelper.doOpenMaps(getActivity(), mAddressText);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tints the share icon and makes the share group visible; this assumes the host activity
        // is a DashboardActivity.
        Drawable shareDrawable = menu != null ? menu.findItem(R.id.action_share).getIcon() : null;
        if (shareDrawable != null) {
            shareDrawable.setColorFilter(mNavigationForegroundColor, PorterDuff.Mode.SRC_ATOP);
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
            dashboardActivity.setMenuIdVisibility(R.id.share_group, true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
        mNavigationForegroundColor = config.getNavigationForegroundColor();
        mHighlightColor = config.getHighlightColor();

        // Without an event there is nothing to show, so the fair is restarted, the activity
        // finished and no view returned.
        mEvent = getFairApplication().event;
        if (mEvent == null) {
            Log.e("EventInfoActivity", "no event set");
            restartFair();
            getActivity().finish();
            return null;
        }

        mInflater = inflater;
        ViewGroup root = null;
        // Previous contact type, starting at -1 so that the first contact gets a header unless its
        // type is -1.
        int contactType = -1;

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts one dp to pixels; at a density of 2.0 the margin is 2 px.
        params.setMargins(0, getPixelsFromDp(1), 0, 0);

        // The tablet layout has its own ActionBar carrying the share button; the phone path uses
        // the options menu, enabled further down.
        if (isTablet()) {
            root = (ViewGroup) inflater.inflate(R.layout.event_details_activity_tablet, container, false);
            ActionBar actionBar = (ActionBar) root.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, R.string.EventDetails);
            actionBar.addActionButton(R.drawable.ic_btn_share, R.id.action_share)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareEvent();
                        }
                    });
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.event_details_activity, container, false);
            setTitle(getString(R.string.EventDetails));
            disableNavigationDrawer();
        }

        mLayoutButton = (LinearLayout) root.findViewById(R.id.btnLayout);
        mFavoriteButton = (LinearLayout) mLayoutButton.findViewById(R.id.favoriteBtn);
        favoriteText = (TextView) mFavoriteButton.findViewById(R.id.favoriteButtonText);
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStates(v);
            }
        });

        // Sets the starting selection and label of the favorite button from FavoriteManager.
        mFavorited = FavoriteManager.getInstance().isFavorite(mEvent);
        mFavoriteButton.setSelected(mFavorited);
        if (mFavorited) {
            favoriteText.setText(getString(R.string.Remove_Favorites));
        } else {
            favoriteText.setText(getString(R.string.Add_To_Favorites));
        }

        mFavoriteImage = (ImageView) mLayoutButton.findViewById(R.id.favoriteIcon);

        // setImageTintList exists only from Lollipop on; the icon uses the highlight color when
        // selected and the fixed light color otherwise.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mFavoriteImage.setImageTintList(new ColorStateList(new int[][]{new int[]{android.R
                    .attr.state_selected}, new int[]{-android.R.attr.state_selected}}, new int[]{
                    getHighlightColor(), Color.parseColor("#efefef")}));
        }

        mTimeLayout = (LinearLayout) root.findViewById(R.id.timeGroupLayout);

        mContactsLayout = (LinearLayout) root.findViewById(R.id.contactsLayout);

        TextView name = (TextView) root.findViewById(R.id.nameText);
        name.setText(mEvent.getTitle());

        boolean hasDetails = false;
        // The location is highlighted and clickable only when a click can do something: a
        // floorplan exists for the location string, or the EventLocation has an address.
        TextView location = (TextView) root.findViewById(R.id.locationText);
        EventLocation eventLocation = mEvent.getEventLocation();
        if (eventLocation != null) {
            location.setText(eventLocation.getText());
            mAddressText = eventLocation.getAddress();
            // The floorplan lookup uses mEvent.getLocation(), not the EventLocation text shown in
            // the view.
            hasDetails = mAddressText != null || config.getSimpleFloorplan(mEvent.getLocation()) != null;
        } else {
            String loc = mEvent.getLocation();
            location.setText(loc);
            hasDetails = config.getSimpleFloorplan(loc) != null;
        }

        if (hasDetails) {
            location.setTextColor(getHighlightColor());
            location.setOnClickListener(this);
        }

        String eventUrl = null;
        if (eventLocation != null) {
            eventUrl = eventLocation.getWebsite();
        }

        if (eventUrl != null && eventUrl.startsWith("http://")) {
            eventUrl = eventUrl.substring(7);
        }

        mContactGroup = (ViewGroup) root.findViewById(R.id.contactGroup);
        // The contact group is shown only when there is a website to put in it.
        mContactGroup.setVisibility(!TextUtils.isEmpty(eventUrl) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(eventUrl)) {
            View v = UIHelper.createWebView(getActivity(), eventUrl, true, getHighlightColor());
            mContactGroup.addView(v, params);
        }

        // The outer info group appears if the event is cancelled, changed or age-restricted; each
        // line inside is then shown or hidden on its own.
        if (mEvent.hasFlag(EventData.Flag.CANCELLED) || mEvent.hasFlag(EventData.Flag.CHANGED)
                || mEvent.getSuitableFromAge() > 0) {
            root.findViewById(R.id.additionalInfoGroupLayout).setVisibility(View.VISIBLE);

            TextView textEventCanceled = (TextView) root.findViewById(R.id.textEventCanceled);
            if (mEvent.hasFlag(EventData.Flag.CANCELLED)) {
                textEventCanceled.setVisibility(View.VISIBLE);
                // Index 0 is the left compound drawable, so the layout must give this text a left
                // drawable.
                textEventCanceled.getCompoundDrawables()[0].setColorFilter(mHighlightColor,
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                textEventCanceled.setVisibility(View.GONE);
            }

            TextView textEventChanged = (TextView) root.findViewById(R.id.textEventChanged);
            if (mEvent.hasFlag(EventData.Flag.CHANGED)) {
                textEventChanged.setVisibility(View.VISIBLE);
                textEventChanged.getCompoundDrawables()[0].setColorFilter(mHighlightColor,
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                textEventChanged.setVisibility(View.GONE);
            }

            if (mEvent.getSuitableFromAge() > 0) {
                root.findViewById(R.id.restrictedEventGroupLayout).setVisibility(View.VISIBLE);

                TextView textEventRestricted = (TextView) root
                        .findViewById(R.id.textEventRestricted);
                textEventRestricted.getCompoundDrawables()[0].setColorFilter(mHighlightColor,
                        PorterDuff.Mode.SRC_ATOP);

                TextView textEventSuitableFromAge = (TextView) root
                        .findViewById(R.id.textEventSuitableFromAge);
                // Fills the age into the formatted string resource.
                textEventSuitableFromAge.setText(getString(R.string.Event_SuitableFromAge,
                        mEvent.getSuitableFromAge()));
            } else {
                root.findViewById(R.id.restrictedEventGroupLayout).setVisibility(View.GONE);
            }
        } else {
            root.findViewById(R.id.additionalInfoGroupLayout).setVisibility(View.GONE);
        }

        List<String> types = mEvent.getTypeList();
        StringBuilder sb = new StringBuilder();
        // Joins the types one per line, so ["A", "B"] becomes "A\nB"; a null or empty list hides
        // the group.
        if (types != null && types.size() > 0) {
            for (String t : types) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(t);
            }

            TextView typesText = (TextView) root.findViewById(R.id.typesText);
            typesText.setText(sb.toString());
            root.findViewById(R.id.typesGroupLayout).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.typesGroupLayout).setVisibility(View.GONE);
        }

        List<String> categories = mEvent.getCategoryList();

        sb = new StringBuilder();
        // Same one-per-line joining as for types, applied to categories.
        if (categories != null && categories.size() > 0) {
            for (String c : categories) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(c);
            }

            TextView categoriesText = (TextView) root.findViewById(R.id.categoriesText);
            categoriesText.setText(sb.toString());
            root.findViewById(R.id.categoryGroupLayout).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.categoryGroupLayout).setVisibility(View.GONE);
        }

        List<String> targetAudiences = mEvent.getTargetAudienceList();
        sb = new StringBuilder();
        // Same joining again for target audiences.
        if (targetAudiences != null && targetAudiences.size() > 0) {
            for (String a : targetAudiences) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(a);
            }

            TextView targetAudiencesText = (TextView) root.findViewById(R.id.targetAudienceText);
            targetAudiencesText.setText(sb.toString());
            root.findViewById(R.id.targetAudienceGroupLayout).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.targetAudienceGroupLayout).setVisibility(View.GONE);
        }

        String msg = mEvent.getTextHtml();

        // With no HTML, both the header and the web view group are hidden.
        if (TextUtils.isEmpty(msg)) {
            root.findViewById(R.id.shortContentHeader).setVisibility(View.GONE);
            root.findViewById(R.id.shortContentGroup).setVisibility(View.GONE);
        } else {
            WebView wv = (WebView) root.findViewById(R.id.shortContentText);
            // The server URL is the base, so relative links and images in the HTML resolve against
            // it.
            wv.loadDataWithBaseURL(getFairApplication().getFairConfiguration().getServerUrl(),
                    msg, "text/html", "UTF-8", null);
        }

        mGenreLayout = (LinearLayout) root.findViewById(R.id.genreGroupLayout);
        mGenreText = (TextView) root.findViewById(R.id.genreText);

        String genre = mEvent.getGenres();
        if (!TextUtils.isEmpty(genre)) {
            // Genres are semicolon-separated, so "A;B" shows as two lines.
            mGenreText.setText(genre.replace(";", "\n"));
            mGenreLayout.setVisibility(View.VISIBLE);
        } else {
            mGenreLayout.setVisibility(View.GONE);
        }

        mSeriesLayout = (LinearLayout) root.findViewById(R.id.seriesGroupLayout);
        mSeriesText = (TextView) root.findViewById(R.id.seriesText);

        String series = mEvent.getSeries();
        if (!TextUtils.isEmpty(series)) {
            // Series use the same semicolon-to-line-break rule.
            mSeriesText.setText(series.replace(";", "\n"));
            mSeriesLayout.setVisibility(View.VISIBLE);
        } else {
            mSeriesLayout.setVisibility(View.GONE);
        }

        List<EventStartEnd> dates = mEvent.getDateList();
        if (dates != null && dates.size() > 0) {
            // Each row reads "date - start - end" followed by the display suffix after the end
            // time.
            for (int i = 0; i < dates.size(); i++) {
                EventStartEnd datestart = dates.get(i);
                View row = mInflater.inflate(R.layout.event_details_time_row, root, false);

                String endtime = DateTime.formatTime(datestart.getEndTime());
                endtime += " " + getActivity().getString(R.string.Time_Events_Header_Display);

                String text = String.format(
                        "%s - %s - %s",
                        DateTime.toString(datestart.getStartTime(), DateTime.DATE_STYLE_DATE_ONLY),
                        DateTime.formatTime(datestart.getStartTime()), endtime);
                ((TextView) row.findViewById(R.id.timeText)).setText(text);
                ((TextView) row.findViewById(R.id.timeText)).setTextColor(getHighlightColor());

                // Only the first row shows the eventTime label; later rows use INVISIBLE rather
                // than GONE so they keep its space and stay aligned.
                if (i > 0) {
                    row.findViewById(R.id.eventTime).setVisibility(View.INVISIBLE);
                }

                // The tag is what onTimeClicked reads to export this date.
                row.setTag(datestart);
                row.setOnClickListener(this);

                mTimeLayout.addView(row, params);
            }
        }

        List<EventContactData> contactsDataList = mEvent.getEventContacts();
        if (contactsDataList != null && contactsDataList.size() > 0) {
            for (EventContactData contactData : contactsDataList) {
                String contactname = contactData.getDisplayName();
                // Falls back to the position when the contact has no display name.
                if (TextUtils.isEmpty(contactname)) {
                    contactname = contactData.getPosition();
                }
                // skip contacts that have neither a name nor a position
                if (TextUtils.isEmpty(contactname)) {
                    continue;
                }

                // A header is added whenever the type differs from the previous contact's, so the
                // grouping is clean only if the list is ordered by type; types 1, 1, 2, 1 produce
                // three headers.
                if (contactData.getType() != contactType) {
                    contactType = contactData.getType();
                    TextView contactTypeHeaderView = (TextView) mInflater.inflate(
                            R.layout.event_contact_header_text, mContactsLayout, false);
                    contactTypeHeaderView.setText(getContactHeaderTextResId(contactData));

                    mContactsLayout.addView(contactTypeHeaderView, params);
                }
                View eventDetail = mInflater.inflate(R.layout.event_details_author_row,
                        mContactsLayout, false);
                ((TextView) eventDetail.findViewById(R.id.authorText)).setText(contactname);
                // Resolves the photo path into a full fair URL; with no URL a placeholder image is
                // shown.
                String photoUrl = MesseLeipzigApp.getFairUrl(contactData.getPhotoUrl());
                if (!Utils.isNullOrEmpty(photoUrl)) {
                    ImageLoader.getInstance().displayImage(photoUrl,
                            (CircularImageView) eventDetail.findViewById(R.id.logoImage));
                } else {
                    ((CircularImageView) eventDetail.findViewById(R.id.logoImage))
                            .setImageResource(R.drawable.ic_list_no_contact);
                }

                eventDetail.setTag(contactData);
                // All contact rows share this id, which onClick uses to send them to
                // onAuthorClicked.
                eventDetail.setId(R.id.eventDetail);
                eventDetail.setOnClickListener(this);

                mContactsLayout.addView(eventDetail, params);
            }
        }

        // Enables the menu whose share item onCreateOptionsMenu tints and onOptionsItemSelected
        // handles.
        setHasOptionsMenu(true);

        mComment = (EditText) root.findViewById(R.id.eventComment);
        // Prefills the stored comment of the event.
        mComment.setText(mEvent.getComment());

        return root;
    }

    @Override
    public void onPause() {
        // An unchanged comment that is not struck through is also written back here, and a view
        // that was never built is skipped.
        if (mComment != null && mEvent != null) {
            String comment = mComment.getText().toString();
            // a struck-through comment belongs to a removed favorite and is not saved
            if (!TextUtils.isEmpty(comment)
                    && mComment.getPaintFlags()
                    != (mComment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG)) {
                // Saving a non-empty comment also makes the event a favorite; an empty comment
                // leaves the stored one untouched.
                mEvent.setComment(comment);
                FavoriteManager.getInstance().addFavorite(mEvent);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Phone path for sharing; tablets call shareEvent from their own ActionBar button.
            shareEvent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ANALYTICS
        if (mEvent != null) {
            // The screen name is the tracking label plus the event title.
            trackScreen(getString(R.string.Tracking_EventDetailsFragment) + " - " + mEvent.getTitle());
        }
    }

    public void onTimeClicked(View v) {
        EventStartEnd startEnd = (EventStartEnd) v.getTag();
        // Does nothing for a row without a tag or with a zero start time.
        if (startEnd == null || startEnd.getStartTime() == 0) {
            return;
        }

        long startDate = startEnd.getStartTime();
        long endDate = startEnd.getEndTime();
        if (endDate == 0) {
            // A zero end time means 1,800,000 ms, or 30 minutes, after the start; a 10:00 start
            // ends at 10:30.
            endDate = startDate + 1800000;
        }

        exportEventInCalendar(startDate, endDate, mEvent.getTitle(),
                DateTime.toString(startEnd.getStartTime()) + " - " + DateTime.toString(startEnd.getEndTime
                ()),
                mEvent.getLocation());
    }

    private void checkStates(View view) {
        if (view.getId() == R.id.favoriteBtn) {
            boolean favorited;
            // Toggles on FavoriteManager's current state rather than on mFavorited.
            if (FavoriteManager.getInstance().isFavorite(mEvent)) {
                FavoriteManager.getInstance().removeFavorite(mEvent);
                if (mComment != null) {
                    // The strike-through makes onPause skip the comment once the favorite is
                    // removed.
                    mComment.setPaintFlags(mComment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                favorited = false;
            } else {
                FavoriteManager.getInstance().addFavorite(mEvent);
                if (mComment != null) {
                    // Clearing the flag lets the comment be saved again.
                    mComment.setPaintFlags(mComment.getPaintFlags()
                            & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                favorited = true;
            }

            view.setSelected(favorited);

            if (favorited) {
                favoriteText.setText(getResources().getString(R.string.Remove_Favorites));
            } else {
                favoriteText.setText(getResources().getString(R.string.Add_To_Favorites));
            }
        }
        // Tracked on every call, whatever the view id.
        trackFavorite(mEvent.getTitle());
    }

    private int getContactHeaderTextResId(EventContactData contact) {
        int contactHeaderTextResId = 0;
        // Types 1, 2 and 3 map to organizers, contributors and moderators; every other value is
        // shown as authors.
        switch (contact.getType()) {
            case 1:
                contactHeaderTextResId = R.string.Event_Organizers;
                break;
            case 2:
                contactHeaderTextResId = R.string.Event_Contributors;
                break;
            case 3:
                contactHeaderTextResId = R.string.Event_Moderators;
                break;
            default:
                contactHeaderTextResId = R.string.Event_Authors;
        }

        return contactHeaderTextResId;
    }

    private int getPixelsFromDp(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adds 0.5 to round to the nearest pixel: 1 dp at density 1.5 gives 1.5 + 0.5 = 2.0, which
        // is 2 px.
        return (int) ((dp * displayMetrics.density) + 0.5F);
    }

    private void shareEvent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Clears the chosen share activity from the task when the task is reset.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // The subject is the fair title inside a string resource; the body is the event's own
        // share text.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_event,
                MesseLeipzigApp.getInstance().getFairConfiguration().getTitle()));

        shareIntent.putExtra(Intent.EXTRA_TEXT, mEvent.getShareText());

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_event_title)));
    }
}
