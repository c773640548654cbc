/*
 * Serves pager pages from two parallel lists that addFragment fills together, so a page and its
 * title share an index; getItem, getCount and getPageTitle only read both lists by position.
 */
package com.misalia.messe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the congress screen (congress and exhibition programme); the titles become the tab
 * texts of the TabLayout.
 */
public class CongressTabFragmentAdapter extends FragmentPagerAdapter {

	private final List<Fragment> mFragments = new ArrayList<Fragment>();
	private final List<String> mTitles = new ArrayList<String>();

	public CongressTabFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The call order sets the tab order: the first page added is position 0.
	 */
	public void addFragment(Fragment fragment, String title) {
		mFragments.add(fragment);
		mTitles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}
}
