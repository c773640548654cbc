/*
 * Shows the fair's facts page through the special-event detail screen. It builds a SpecialEvent
 * with a title from resources and the fair configuration's facts menu title. The page URL points
 * into the app's bundled assets at the path given by the configured fair id. The action bar's home
 * button is always forced off.
 */
package com.misalia.messe.ui;

import android.view.View;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.SpecialEvent;

public class FairInfoFragment extends SpecialEventDetailsFragment {

	private static SpecialEvent event;

	/**
	 * Static because its result must exist before the super constructor runs; it also overwrites
	 * the shared static event field on every construction.
	 */
	private static SpecialEvent getSpecialEvent() {
	
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		String menuTitle = app.getFairConfiguration().getMenuTitleFairFacts();
		String link =app.getFairConfiguration().getApiFairId();


		event = new SpecialEvent(
				app.getString(R.string.web_site_data_and_facts), menuTitle,
				"file:///android_asset/" + link);

		return event;

	}

	public FairInfoFragment() {
		super(getSpecialEvent());
	}

	@Override
	protected void setupActionBar(View rootView, boolean homeButtonVisibility) {
		// Ignores the requested visibility and always passes false.
		super.setupActionBar(rootView, false);
	}

}
