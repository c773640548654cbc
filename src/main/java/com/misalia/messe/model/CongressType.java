package com.misalia.messe.model;

/**
 * A congress session or lecture type, read from the congress JSON "types" entries.
 */
public class CongressType {

	private int id;
	private String value;

	public int getId() {
		return id;
	}
	public String getValue() {
		return value;
	}

}
