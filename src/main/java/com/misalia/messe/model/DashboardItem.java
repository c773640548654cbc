/*
 * Immutable holder for a dashboard entry's drawable resource ID, text, header caption and fragment
 * string.
 */
package com.misalia.messe.model;

public class DashboardItem
{
	private final int drawableId;

	private final String header;

	private final String text;

	private final String fragment;

	/**
	 * The header caption is the last argument, after fragment.
	 */
	public DashboardItem(int drawableId, String text, String fragment, String headerCaption)
	{
		this.drawableId = drawableId;
		this.header = headerCaption;
		this.text = text;
		this.fragment = fragment;
	}

	public String getHeaderCaption()
	{
		return header;
	}

	public String getText()
	{
		return text;
	}

	public int getDrawableId()
	{
		return drawableId;
	}

	public String getFragment()
	{
		return fragment;
	}
}
