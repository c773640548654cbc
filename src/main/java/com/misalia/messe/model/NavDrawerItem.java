package com.misalia.messe.model;

/**
 * One row of the navigation drawer: a dashboard item without a fragment, plus an optional counter.
 */
public class NavDrawerItem extends DashboardItem
{
	private final boolean isCounterVisible;

	/**
	 * A String, so that it reaches TextView.setText(CharSequence) and not setText(int).
	 */
	private final String count;

	public NavDrawerItem(String title, String headerCaption, int icon, boolean isCounterVisible, String count)
	{
		super(icon, title, null, headerCaption);
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}

	public int getIcon()
	{
		return getDrawableId();
	}

	public String getTitle()
	{
		return getText();
	}

	public boolean getCounterVisibility()
	{
		return isCounterVisible;
	}

	public String getCount()
	{
		return count;
	}
}
