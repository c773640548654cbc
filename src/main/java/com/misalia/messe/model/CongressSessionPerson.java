/*
 * Pairs a person id with a role id; CongressSession keeps a list of these as its persons.
 */
package com.misalia.messe.model;

public class CongressSessionPerson {
	
	private int personid;
	private int roleid;
	
	public CongressSessionPerson(int pId, int rId) {
		this.personid = pId;
		this.roleid = rId;
	}

	
	public int getPersonId() {
		return personid;
	}
	public void setPersonId(int personid) {
		this.personid = personid;
	}
	public int getRoleId() {
		return roleid;
	}
	public void setRoleId(int roleid) {
		this.roleid = roleid;
	}

}
