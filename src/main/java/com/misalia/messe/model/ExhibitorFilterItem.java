/*
 * A filter entry whose key, name and hall flag are fixed by the constructor and returned unchanged
 * by the FilterItem overrides.
 */
package com.misalia.messe.model;

public class ExhibitorFilterItem extends FilterItem
{
	private String key;
	private String name;
	private boolean isHall;

	public ExhibitorFilterItem(String key, String name, boolean isHall)
	{
		this.key = key;
		this.name = name;
		this.isHall = isHall;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public boolean isHall()
	{
		return isHall;
	}

}
