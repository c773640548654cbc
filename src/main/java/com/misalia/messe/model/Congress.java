/*
 * Groups the lists that make up a congress program: sessions, persons, types, sub-topics and
 * person roles. Each list is null until its setter runs, and getters return the stored list
 * itself, so changes made through a getter affect this object.
 */
package com.misalia.messe.model;

import java.util.ArrayList;

public class Congress {
	
	private ArrayList<CongressSession> sessions;
	private ArrayList<CongressPerson> persons;
	private ArrayList<CongressType> types;
	private ArrayList<CongressSupTopic> subtopics;
	private ArrayList<CongressPersonRole> roles;


	public ArrayList<CongressSession> getSessions() {
		return sessions;
	}
	public void setSessions(ArrayList<CongressSession> sessions) {
		this.sessions = sessions;
	}
	public ArrayList<CongressPerson> getPersons() {
		return persons;
	}
	public void setPersons(ArrayList<CongressPerson> persons) {
		this.persons = persons;
	}
	public ArrayList<CongressType> getTypes() {
		return types;
	}
	public void setTypes(ArrayList<CongressType> types) {
		this.types = types;
	}
	public ArrayList<CongressSupTopic> getSubtopics() {
		return subtopics;
	}
	public void setSubtopics(ArrayList<CongressSupTopic> subtopics) {
		this.subtopics = subtopics;
	}
	public ArrayList<CongressPersonRole> getRoles() {
		return roles;
	}
	public void setRoles(ArrayList<CongressPersonRole> roles) {
		this.roles = roles;
	}
	
}
