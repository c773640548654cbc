package com.misalia.messe.model;

/**
 * An exhibitor tag: id, name and the relative URL of its logo (TAG table).
 */
public class TagData {

	private long mIdentifier;
	private String mName;
	private String mLogoUrl;

	public long getIdentifier() {
		return mIdentifier;
	}
	public void setIdentifier(long identifier) {
		this.mIdentifier = identifier;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getLogoUrl() {
		return mLogoUrl;
	}
	public void setLogoUrl(String logoUrl) {
		this.mLogoUrl = logoUrl;
	}

}
