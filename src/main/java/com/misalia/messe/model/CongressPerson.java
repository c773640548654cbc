package com.misalia.messe.model;

import java.util.ArrayList;

/**
 * A congress speaker or chair. The plain fields are the keys of the congress JSON "persons"
 * entries; the sessions are only filled by DatabaseManager.selectCongressPersonById.
 */
public class CongressPerson {

	private int personid;
	private String academic;
	private String firstname;
	private String lastname;
	private String company;
	private String country;

	private transient ArrayList<CongressSession> mSessions;

	public int getPersonId() {
		return personid;
	}
	public void setPersonId(int personid) {
		this.personid = personid;
	}
	public String getAcademic() {
		return academic;
	}
	public void setAcademic(String academic) {
		this.academic = academic;
	}
	public String getFirstName() {
		return firstname;
	}
	public void setFirstName(String firstname) {
		this.firstname = firstname;
	}
	public String getLastName() {
		return lastname;
	}
	public void setLastName(String lastname) {
		this.lastname = lastname;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	/**
	 * ISO region code, e.g. "DE".
	 */
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public ArrayList<CongressSession> getSessions() {
		return mSessions;
	}
	public void setSessions(ArrayList<CongressSession> sessions) {
		this.mSessions = sessions;
	}

}
