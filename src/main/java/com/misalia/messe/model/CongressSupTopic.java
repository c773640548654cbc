package com.misalia.messe.model;

/**
 * A congress subtopic, read from the congress JSON "subtopics" entries.
 */
public class CongressSupTopic {

	private int id;
	private String value;

	public int getId() {
		return id;
	}
	public String getValue() {
		return value;
	}

}
