/*
 * Immutable entry holding an id, an int drawable id and its text.
 */
package com.misalia.messe.model;

public class InfoItem {
	public final long id;
	public final int drawableId;
	public final String text;
	
	public InfoItem(long id, int drawableId, String text) {
		super();
		this.id = id;
		this.drawableId = drawableId;
		this.text = text;
	}
}
