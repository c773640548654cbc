package com.misalia.messe.ui;

import com.misalia.messe.MesseLeipzigApp;

/**
 * Fragment which is holder for co exhibitors list
 * 
 */
public class CoExhibitorsFragment extends ExhibitorsAllFragment {
	public CoExhibitorsFragment() {
		// Takes the exhibitor stored on the application at construction, so it must be set
		// beforehand.
		super(MesseLeipzigApp.getInstance().exhibitor);
	}
}
