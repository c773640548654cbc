/*
 * Shows logistics entry titles in a simple list and opens a LogisticsDetailsFragment for the
 * tapped row. Before the details fragment is created, the RSSData list is stored on the
 * application as logisticList. The row position is passed as the index the details fragment reads
 * from it. Tablets show the details in the right pane; phones show them in the main frame with a
 * back-stack entry.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;

public class LogisticsFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Parallel lists: row i of the title list shown by the adapter stands for entry i here.
	 */
	private ArrayList<RSSData> mLogisticsElements = new ArrayList<RSSData>();
	private ArrayList<String> mLogisticListElements = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;
	private FairConfiguration activeFair;

	public LogisticsFragment()
	{
		super();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View v;

		if(isTablet())
		{
			v = inflater.inflate( R.layout.logistics_fragment_tablet, container, false );
			final ActionBar ab = (ActionBar) v.findViewById( R.id.actionBar );
			ActionBar.init( ab, R.string.Logistics_Menu_Item_Name );
		} else
		{
			v = inflater.inflate( R.layout.logistics_fragment, container, false );
			( (DashboardActivity) getActivity() ).changeTitle( getString( R.string.Logistics_Menu_Item_Name ) );
		}

		activeFair = MesseLeipzigApp.getInstance().getFairConfiguration();
		mListView = (ListView) v.findViewById( R.id.logisticsList );
		// The adapter shows mLogisticListElements itself, so changes to that list reach the screen
		// after notifyDataSetChanged.
		mAdapter = new ArrayAdapter<String>( getActivity(), R.layout.logistics_simple_list_row_item, mLogisticListElements );
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		if( !isResumed() )
		{
			return;
		}

		// For an ArrayAdapter the row id equals the position, so id indexes mLogisticsElements the
		// same way position would; a negative id is ignored.
		if( id < 0 )
		{
			return;
		}

		final ArrayList<RSSData> items = mLogisticsElements;
		final RSSData item = items.get( (int) id );

		// Entries without an oid are not opened.
		if( ( item == null ) || ( item.getOid() == null ) )
		{
			return;
		}

		final MesseLeipzigApp app = (MesseLeipzigApp) getActivity().getApplication();

		// The details fragment reads its entry from this field by position, so it must be set
		// before that fragment is shown.
		app.logisticList = items;

		final FragmentManager manager = getActivity().getSupportFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();
		LogisticsDetailsFragment ff = new LogisticsDetailsFragment(position);

		if( isTablet() )
		{
			( (TabletActivity) getActivity() ).replaceRightFragment( ff );
		} else
		{
			ft.replace( R.id.frame_container, ff, ff.getClass().getName() );

			// On phones, Back returns from the details to this list.
			ft.addToBackStack( null );

			ft.commit();
		}
	}
}
