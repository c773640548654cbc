/*
 * Holds one immutable channel record with an id, name, description and thumbnail URL, built from a
 * JSON object or from plain values and turned back into JSON under the same four keys.
 */
package com.misalia.messe.model;

import com.misalia.utils.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class ArChannel
{

	private static final String AR_CHANNEL_ID = "channel_id";
	private static final String AR_NAME = "name";
	private static final String AR_DESCRIPTION = "description";
	private static final String AR_THUMB_URL = "thumb_url";

	private final int mChannelId;
	private final String mName;
	private final String mDescription;
	private final String mThumbUrl;
	
	/**
	 * channel_id and name are read with getInt and getString, which throw JSONException when the
	 * key is missing or has the wrong type; the other two values go through the JSON helper.
	 */
	public ArChannel(JSONObject dbObject) throws JSONException
	{
		mChannelId = dbObject.getInt(AR_CHANNEL_ID);
		mName = dbObject.getString(AR_NAME);
		mDescription = JSON.getString(dbObject, AR_DESCRIPTION);
		mThumbUrl = JSON.getString(dbObject, AR_THUMB_URL);
	}

	public ArChannel(int channelId, String name, String description, String thumbUrl)
	{
		mChannelId = channelId;
		mName = name;
		mDescription = description;
		mThumbUrl = thumbUrl;
	}
	
	/**
	 * A put with a null value removes the key, so a channel without a description or thumbnail
	 * yields JSON that lacks those entries.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(AR_CHANNEL_ID, mChannelId);
		jsonObject.put(AR_NAME, mName);
		jsonObject.put(AR_DESCRIPTION, mDescription);
		jsonObject.put(AR_THUMB_URL, mThumbUrl);
		return jsonObject;
	}

	public int getChannelId()
	{
		return mChannelId;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getThumbUrl()
	{
		return mThumbUrl;
	}

}
