/*
 * A congress filter entry identified by a key, a numeric id and a display name, which always
 * reports that it is not a hall.
 */
package com.misalia.messe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CongressFilterItem extends FilterItem {

	private String key;
	private int id;
	private String name;
	
	public CongressFilterItem(String key, int id, String name){
		this.key = key;
		this.id = id;
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getKey() {
		return key;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null rather than a partial object if building the JSON fails; a null key or name
	 * leaves that entry out.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", getKey());
			jsonObject.put("id", getId());
			jsonObject.put("name", getName());
		} catch (JSONException e) {
			jsonObject = null;
		}
		return jsonObject;
	}
	
	@Override
	public boolean isHall() {
		return false;
	}

}
