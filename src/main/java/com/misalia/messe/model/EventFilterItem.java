package com.misalia.messe.model;

import com.misalia.utils.Utils;

import java.util.Comparator;

/**
 * Filter entry of the agenda and congress screens: a key and a name, never a hall.
 */
public class EventFilterItem extends ExhibitorFilterItem
{
	public EventFilterItem(String key, String name)
	{
		super(key, name, false);
	}

	/**
	 * Orders any filter items by name through Utils.compareTextTo.
	 */
	public static class SortByName implements Comparator<FilterItem>
	{
		@Override
		public int compare(FilterItem lhs, FilterItem rhs)
		{
			return Utils.compareTextTo(lhs.getName(), rhs.getName());
		}
	}

}
