/*
 * Shows the text of one exhibitor event under the exhibitor's name. The text arrives through the
 * constructor. It is written to the instance state under KEY_EVENT_DATA and read back in onCreate,
 * so it survives when Android recreates the fragment through the no-argument constructor. The
 * exhibitor is not saved; it is read from the shared fair state each time the view is created.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

public class ExhibitorEventsDetailsFragment extends BaseFragment
{

    /**
     * Bundle key under which the event text is saved and restored.
     */
    public static final String KEY_EVENT_DATA = "eventData";

    /**
     * Null when created through the no-argument constructor and no saved state exists; setText
     * then shows an empty view.
     */
    private String mEventData;
    private TextView mEventDetails;
    private ExhibitorMainData mExhibitor;

    /**
     * Android recreates fragments through this constructor. The text then comes from the saved
     * state in onCreate.
     */
    public ExhibitorEventsDetailsFragment()
    {
        this(null);
    }

    public ExhibitorEventsDetailsFragment(String eventdata)
    {
        mEventData = eventdata;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Only a saved state overrides the text, so on first creation the constructor value
            // stays.
            mEventData = savedInstanceState.getString(KEY_EVENT_DATA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EVENT_DATA, mEventData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If the exhibitor is missing, the fair is restarted, the activity finished and no view
        // returned.
        mExhibitor = getFairApplication().exhibitor;
        if (mExhibitor == null)
        {
            restartFair();
            getActivity().finish();
            Log.e("ExhibitorNewsDetailsActivity", "no exhibitor set");
            return null;
        }

        View view = null;
        // On tablets the layout carries its own action bar, whose back icon defers to the
        // TabletActivity; on phones the host DashboardActivity title is set instead.
        if (isTablet())
        {
            view = inflater.inflate(R.layout.exhibitor_event_detail_activity_tablet, container, false);
            ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, R.string.Exhibitor_Events);
            actionBar.setLeftImage(R.drawable.ic_ac_back);
            actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((TabletActivity) getActivity()).backPress();
                }
            });
        } else
        {
            view = inflater.inflate(R.layout.exhibitor_event_detail_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.Exhibitor_Events));
        }

        TextView name = (TextView) view.findViewById(R.id.headerText);
        name.setText(mExhibitor.getName());
        mEventDetails = (TextView) view.findViewById(R.id.eventDetailView);
        mEventDetails.setText(mEventData);
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors the null check in onCreateView, so no tracking happens for a screen that was
        // never built.
        if (mExhibitor == null) return;
        trackScreen(getString(R.string.Tracking_EventDetailsFragment) + " - " + mExhibitor.getName());

    }
}
