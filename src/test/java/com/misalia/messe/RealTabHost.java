package com.misalia.messe;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code. Robolectric's stand-ins keep a tab list of their
 * own (clearAllTabs leaves it full, indicators never reach the TabWidget) and return a TabWidget
 * only once the view is in the activity, so FragmentTabHost screens fail while their view is built.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
