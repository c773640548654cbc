/*
 * Lists the current exhibitor's events in key order and opens one in
 * ExhibitorEventsDetailsFragment. onCreateView reads the exhibitor from the shared fair state and
 * copies its event map into a TreeMap, which orders entries by their natural key order. It hands
 * that map to EventsAdapter. A tap on a resumed screen takes the adapter's text for that row and
 * shows a details fragment built with that text. On tablets the fragment replaces the right pane
 * and on phones the main frame, and the step goes on the back stack. onDestroy resets the shared
 * event field.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.EventsAdapter;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.Map;
import java.util.TreeMap;

public class ExhibitorEventsFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

    private EventsAdapter mEventAdapter;
    private ExhibitorMainData mExhibitor;
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mExhibitor = getFairApplication().exhibitor;
        if (mExhibitor == null)
        {
            Log.e("ExhibitorWordmarkActivity", "no exhibitor set");
            restartFair();
            getActivity().finish();
            return null;
        }

        View view = null;
        if (isTablet())
        {
            view = inflater.inflate(R.layout.exhibitor_news_activity_tablet, container, false);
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
            view = inflater.inflate(R.layout.exhibitor_news_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.Exhibitor_Events));
        }

        TextView name = (TextView) view.findViewById(R.id.headerText);
        name.setText(mExhibitor.getName());
        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(this);

        Map eventMap = mExhibitor.getEvents();
        // The TreeMap copy sorts keys in natural order and leaves eventMap unchanged; its raw type
        // means keys must be mutually comparable.
        TreeMap sortedMap = new TreeMap(eventMap);
        // An empty event map is handled like a missing exhibitor, but the method does not return,
        // so the adapter below is still created and set.
        if (eventMap.size() == 0)
        {
            Log.e("ExhibitorEventsActivity", "no exhibitor set");
            restartFair();
            getActivity().finish();
        }

        mEventAdapter = new EventsAdapter(getActivity(), sortedMap, mExhibitor);
        mList.setAdapter(mEventAdapter);
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Resets the app-wide event field when this screen is destroyed.
        getFairApplication().event = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mExhibitor != null)
        {
            trackScreen(getString(R.string.Tracking_ExhibitorDetail_EventGroup) + " - " + mExhibitor.getName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
    {
        // Taps on a screen that is not resumed are ignored, so no transaction is committed after
        // the state may have been saved.
        if(!isResumed())return;
        // The event text is passed straight into the details fragment's constructor rather than
        // through shared state.
        String eventData = mEventAdapter.getContent(position);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ExhibitorEventsDetailsFragment detailsFragment = new ExhibitorEventsDetailsFragment(eventData);
        if (isTablet())
        {
            fragmentTransaction.replace(R.id.rightContainer, detailsFragment, detailsFragment
                    .getClass()
                    .getName());
        } else
        {
            fragmentTransaction.replace(R.id.frame_container, detailsFragment, detailsFragment
                    .getClass()
                    .getName());
        }
        // Putting the replace on the back stack lets Back return to this list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }
}
