package com.misalia.messe.model;

/**
 * The role of a person in a congress session, read from the congress JSON "roles" entries.
 */
public class CongressPersonRole {

	private int id;
	private String value;

	public int getId() {
		return id;
	}
	public String getValue() {
		return value;
	}

}
