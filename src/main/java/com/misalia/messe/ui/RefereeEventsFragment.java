/*
 * Shows the fair application's current author and that author's events as a list, and opens event
 * details when a row is tapped. onCreate and onCreateView read shared state from the application:
 * the author and authorEventData. When either is missing, they call restartFair and finish the
 * activity. The list is driven by an EventInfoAdapter that gets the application's search criteria
 * and shows favorites. A tap stores the chosen event in the application's event field before
 * EventDetailsFragment is shown, so the details screen must read the selection from there.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.EventInfoAdapter;
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;

public class RefereeEventsFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The author comes from the application object; mAuthor is assigned only here and is
		// otherwise used just as this presence check.
		mAuthor = getFairApplication().author;
		if(mAuthor == null)
		{
			Log.e("ExhibitorContactPersonActivity", "no exhibitor set");
			restartFair();
			getActivity().finish();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		trackScreen(getString(R.string.Tracking_RefereeEvents));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The event list is the same object the application holds; the adapter below shows it
		// directly.
		mListEvents = getFairApplication().authorEventData;
		if(mListEvents == null)
		{
			Log.e("ExhibitorContactPersonActivity", "persons empty");
			restartFair();
			getActivity().finish();
		}

		// If the app or its configuration is null, the title stays the empty string, so
		// ActionBar.init and changeTitle still receive a non-null value.
		MesseLeipzigApp app = MesseLeipzigApp.fromActivity(getActivity());
		FairConfiguration config = null;
		if(app != null)
		{
			config = app.getFairConfiguration();
		}
		String title = "";
		if(config != null)
		{
			title = config.getMenuTitleEvents();
		}
		View rootView = null;
		// On tablets the layout carries its own ActionBar whose back arrow forwards to the hosting
		// TabletActivity. On phones the title goes to the host instead, so the casts assume a
		// TabletActivity or DashboardActivity host respectively.
		if(isTablet())
		{
			rootView = inflater.inflate(R.layout.referee_events_activity_tablet, container, false);
			final ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, title);
			actionBar.setLeftImage(R.drawable.ic_ac_back);
			actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((TabletActivity) getActivity()).onBackPressed();
				}
			});
		}
		else
		{
			rootView = inflater.inflate(R.layout.referee_events_activity, container, false);
			((DashboardActivity) getActivity()).changeTitle(title);
		}
		TextView headerText = (TextView) rootView.findViewById(R.id.headerText);
		// The author is read again from the application; when it is null the header keeps the text
		// from the layout.
		EventContactData author = getFairApplication().author;
		if(author != null)
		{
			headerText.setText(author.getDisplayName());
		}

		mList = (ListView)rootView.findViewById(R.id.list);
		mList.setOnItemClickListener(this);

		SearchCriteria searchCriteria = getFairApplication().getSearchCriteria();
		mAdapter = new EventInfoAdapter(getActivity(), mListEvents, searchCriteria);
		mAdapter.setShowFavorites(true);
		mList.setAdapter(mAdapter);
		return rootView;
	}

	public void onItemClick(AdapterView<?> parent, View arg1, int position, long id)
	{
		// Taps that arrive while the fragment is not resumed are dropped, so no fragment
		// transaction is started outside the resumed state.
		if(!isResumed())
		{
			return;
		}
		EventData event = (EventData)parent.getAdapter().getItem(position);
		// EventDetailsFragment gets no arguments, so this shared field must be set before the
		// transaction runs.
		getFairApplication().event = event;
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		EventDetailsFragment fragment = new EventDetailsFragment();

		// Tablets put the details into the right-hand pane beside this list; phones replace the
		// whole content frame.
		if(isTablet())
		{
			trans.replace(R.id.rightContainer, fragment, fragment.getClass().getName());
		}
		else
		{
			trans.replace(R.id.frame_container, fragment, fragment.getClass().getName());
		}
		// Adding the transaction to the back stack lets Back return to this list.
		trans.addToBackStack(null);

		trans.commit();
	}

	private EventContactData mAuthor;
	private ArrayList<EventData> mListEvents;
	private EventInfoAdapter mAdapter;

	private ListView mList;
}
