package com.misalia.utils;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;

import java.util.LinkedHashMap;

/**
 * Uses a TabHost as a row of captions only: the list the tabs choose from lies outside it, so
 * every tab has an empty content view. The callers set the tab change listener themselves.
 */
public class TabHelper implements TabHost.TabContentFactory {

	private final TabHost mTabHost;
	/**
	 * Tab id to label, in the order the tabs were added.
	 */
	private final LinkedHashMap<String, String> mTabs = new LinkedHashMap<String, String>();

	public TabHelper(TabHost tabHost) {
		mTabHost = tabHost;
		// Needed outside a TabActivity before tabs can be added.
		mTabHost.setup();
	}

	/**
	 * The indicator is built like BaseFragment.getTabIndicator. The first tab added becomes the
	 * current one.
	 */
	public void addTab(String tabId, String label, Drawable background) {
		View indicator = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab_layout, null);
		indicator.setBackgroundDrawable(background);
		((TextView) indicator.findViewById(R.id.textView)).setText(label);
		mTabs.put(tabId, label);
		mTabHost.addTab(mTabHost.newTabSpec(tabId).setIndicator(indicator).setContent(this));
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mTabHost.getContext());
	}

	public void removeAllTabs() {
		mTabHost.clearAllTabs();
		mTabs.clear();
	}

	/**
	 * Selects the tab with this id, or the first tab when there is none with it. Returns the id
	 * of the tab now selected, or null when there are no tabs.
	 */
	public String selectTab(String tabId) {
		if (mTabs.isEmpty()) {
			return null;
		}
		if (!mTabs.containsKey(tabId)) {
			tabId = mTabs.keySet().iterator().next();
		}
		mTabHost.setCurrentTabByTag(tabId);
		return tabId;
	}

	public String getSelectedTag() {
		return mTabHost.getCurrentTabTag();
	}

	/**
	 * Returns the label of the tab with this id, or null for an unknown id.
	 */
	public String getTag(String tabId) {
		return mTabs.get(tabId);
	}

	/**
	 * Scrolls the row of tabs so that the current tab is in the middle, when the row sits in a
	 * HorizontalScrollView.
	 */
	public void updateScrollPosition() {
		TabWidget tabWidget = mTabHost.getTabWidget();
		View tab = tabWidget.getChildTabViewAt(mTabHost.getCurrentTab());
		if (tab != null && tabWidget.getParent() instanceof HorizontalScrollView) {
			HorizontalScrollView scrollView = (HorizontalScrollView) tabWidget.getParent();
			scrollView.smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - scrollView.getWidth() / 2, 0);
		}
	}
}
