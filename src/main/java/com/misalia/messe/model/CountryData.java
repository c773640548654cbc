/*
 * Holds a country's identifier, name and exhibitor count for search filtering, ordered by name
 * through Utils.compareTextTo.
 */
package com.misalia.messe.model;

import com.misalia.utils.Utils;

public class CountryData implements Comparable<CountryData>, ISearchFilter
{
	private String mIdentifier;

	private String mName;

	/**
	 * Stays 0 until setExhibitorCount is called; getCount reports it.
	 */
	private int mExhibitorCount;

	public CountryData()
	{
	}

	public CountryData(String identifier, String name)
	{
		mIdentifier = identifier;
		mName = name;
	}

	public int compareTo(CountryData another)
	{
		return Utils.compareTextTo(mName, another.mName);
	}

	@Override
	public int getCount()
	{
		return mExhibitorCount;
	}

	@Override
	public String getFilterName()
	{
		// Trims surrounding whitespace and turns a null name into an empty string, unlike getName,
		// which returns the raw value.
		return mName != null ? mName.trim() : "";
	}

	@Override
	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getName()
	{
		return mName;
	}

	public void setExhibitorCount(int count)
	{
		mExhibitorCount = count;
	}

	public void setIdentifier(String identifier)
	{
		mIdentifier = identifier;
	}

	public void setName(String name)
	{
		mName = name;
	}
}
