/*
 * Shows one logistics entry, picked by index from the app-wide logistics list that
 * LogisticsFragment stores on the application. The index survives recreation through the
 * saved-state bundle. If the list is missing or the index is past its end, the fair is restarted
 * and the activity finished instead. On tablets the view carries its own action bar, whose back
 * arrow puts the list back. On phones it retitles the dashboard and turns off its drawer.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;

public class LogisticsDetailsFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Bundle key that carries mPosition across recreation.
	 */
	public static final String KEY_POSITION = "position";
	      /**
	       * Index into the app-wide logistics list, which LogisticsFragment stores before creating
	       * this fragment. The no-argument constructor uses 0 until onCreate restores a saved one.
	       */
	      private int mPosition;

	private WebView mWebView;
	private RSSData mLogisticsData;
	private ArrayList<RSSData> mLogisticsList;

	private TextView mExhibitorText;

	public LogisticsDetailsFragment()
	{
		super();
		mPosition = 0;
	}

	public LogisticsDetailsFragment( int position )
	{
		super();
		mPosition = position;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// A recreated fragment shows the entry it showed before, not the first one.
		if( savedInstanceState != null )
		{
			mPosition = savedInstanceState.getInt( KEY_POSITION );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saved so onCreate can restore the same entry.
		outState.putInt( KEY_POSITION, mPosition );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		mLogisticsList = getFairApplication().logisticList;

		// With no list on the application nothing can be shown, so the fair restarts and the
		// activity closes, returning a null view.
		if( mLogisticsList == null )
		{
			restartFair();
			Log.e("LogisticsDetailsFragment", "no news list set");
			getActivity().finish();
			return null;
		}

		// E.g. a saved position of 5 against a list of 3 entries takes this path.
		if(mPosition >= mLogisticsList.size())
		{
			restartFair();
			Log.e("LogistitcsDetailsFragment", "bad list position");
			getActivity().finish();
			return null;
		}

		mLogisticsData = mLogisticsList.get( mPosition );

		// Tracking uses the entry's title as the screen name.
		trackScreen( mLogisticsData.getTitle() );

		final View v;

		if( isTablet() )
		{
			v = inflater.inflate( R.layout.news_detail_activity_tablet, container, false );
			final ActionBar ab = (ActionBar) v.findViewById( R.id.actionBar );
			ActionBar.init( ab, mLogisticsData.getTitle() );
			ab.setLeftImage( R.drawable.ic_ac_back );
			ab.getLeftImageView().setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v )
				{
					// On tablets, Back puts a fresh logistics list in the right pane rather than
					// popping a back stack.
					LogisticsFragment fragment = new LogisticsFragment();
					( (TabletActivity) getActivity() ).replaceRightFragment( fragment );
				}
			});
		} else
		{
			v = inflater.inflate( R.layout.news_detail_activity, container, false );
			( (DashboardActivity) getActivity() ).disableNavigationDrawer();
			( (DashboardActivity) getActivity() ).changeTitle( mLogisticsData.getTitle() );
		}

		mWebView = (WebView) v.findViewById(R.id.webView);
		showProgressDialog( R.string.progressContents );

        mExhibitorText = (TextView) v.findViewById( R.id.exhibitorText );
        // The shared detail layout has an exhibitor line that logistics entries don't use.
        mExhibitorText.setVisibility( View.GONE );

		return v;
	}

	@Override
	public void onClick( View v )
	{
	}
}
