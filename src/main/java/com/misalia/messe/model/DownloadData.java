/*
 * Holds a download entry's title, description and link read from a JSON object, ordered by title
 * through Utils.compareTextTo.
 */
package com.misalia.messe.model;

import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import org.json.JSONObject;

public class DownloadData implements Comparable<DownloadData>
{
	private static final String JSON_TITLE = "title";

	private static final String JSON_DESC = "desc";

	private static final String JSON_LINK = "link";

	/**
	 * Package-private and non-final, so other classes in this package can change these values
	 * after construction.
	 */
	String mTitle;

	String mDesc;

	String mLink;

	public DownloadData(JSONObject json)
	{
		mTitle = JSON.getString(json, JSON_TITLE);
		mDesc = JSON.getString(json, JSON_DESC);
		mLink = JSON.getString(json, JSON_LINK);
	}

	public int compareTo(DownloadData another)
	{
		return Utils.compareTextTo(mTitle, another.mTitle);
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDesc()
	{
		return mDesc;
	}

	public String getLink()
	{
		return mLink;
	}
}
