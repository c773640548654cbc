/*
 * Renders one SpecialEvent's HTML content in a WebView, using a tablet or phone layout, and titles
 * the screen with the event's title. The event is fixed at construction and shared by
 * onCreateView, setupActionBar and onResume. When it is absent, onCreateView restarts the fair,
 * finishes the activity and returns the bare layout.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.SpecialEvent;
import com.misalia.messe.widget.ActionBar;

public class SpecialEventDetailsFragment extends BaseFragment
{

	public SpecialEventDetailsFragment(SpecialEvent event)
	{
		mSpecialEvent = event;
	}

	/**
	 * When the system recreates a fragment, it uses this no-argument constructor, so mSpecialEvent
	 * is null and onCreateView takes the restart path.
	 */
	public SpecialEventDetailsFragment()
	{
		this(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		View rootView = null;
		if(isTablet())
		{
			rootView = inflater.inflate(R.layout.webview_activity_tablet, container, false);
		}
		else
		{
			rootView = inflater.inflate(R.layout.webview_activity, container, false);
		}
		mWebView = (WebView) rootView.findViewById(R.id.webView);
		if (mSpecialEvent == null)
		{
			restartFair();
			Log.e("SpecialEventDetails", "no special set");
			getActivity().finish();
			return rootView;
		}
		// Passing true also disables the phone's navigation drawer while this screen is shown.
		setupActionBar(rootView, true);
		
		showSpecialEvent(mSpecialEvent);
		
		return rootView;
	}
	
	private void showSpecialEvent(SpecialEvent event)
	{
		// Loading with the event's base URL makes relative links and resources in the content
		// resolve against it; no history URL is given.
		mWebView.loadDataWithBaseURL(event.getBaseUrl(), event.getContent(getActivity()), "text/html",
				"UTF-8", null);
	}
	
	protected void setupActionBar(View rootView, boolean drawer)
	{
		String title = mSpecialEvent.getTitle();
		if(isTablet())
		{
			ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, title);
		}
		else
		{
			if (drawer)
			{
				((DashboardActivity) getActivity()).disableNavigationDrawer();
			}
			((DashboardActivity) getActivity()).changeTitle(title);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Tracking is skipped when there is no event, since the title comes from it.
		if (mSpecialEvent != null)
		{
			trackScreen(mSpecialEvent.getTitle());
		}
	}

	private WebView mWebView;
	private final SpecialEvent mSpecialEvent;

}
