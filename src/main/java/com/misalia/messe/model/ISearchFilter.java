/*
 * Search-filter contract: an identifier, a display name and a count, as HallData supplies.
 */
package com.misalia.messe.model;

public interface ISearchFilter {
	int getCount();
	String getFilterName();
	String getIdentifier();
}
