package com.misalia.messe.model;

import java.util.ArrayList;

/**
 * One lecture of a congress session. The plain fields are the keys of the congress JSON
 * "lectures" entries; the type text and the resolved persons are only filled from the database.
 */
public class CongressLecture {

	private int id;
	private String title;
	private int type_id;
	private String description;
	private String abstracturl;
	private String url;
	private ArrayList<CongressSessionPerson> persons;

	private transient String mType;
	private transient ArrayList<CongressPerson> mCongressPersons;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getTypeId() {
		return type_id;
	}
	public void setTypeId(int type_id) {
		this.type_id = type_id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAbstractUrl() {
		return abstracturl;
	}
	public void setAbstractUrl(String abstracturl) {
		this.abstracturl = abstracturl;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public ArrayList<CongressSessionPerson> getPersons() {
		return persons;
	}
	public void setType(String type) {
		this.mType = type;
	}
	/**
	 * Null unless the lecture was loaded together with its persons.
	 */
	public ArrayList<CongressPerson> getCongressPersons() {
		return mCongressPersons;
	}
	public void setCongressPersons(ArrayList<CongressPerson> congressPersons) {
		this.mCongressPersons = congressPersons;
	}

}
