/*
 * Bundles a list of event entries with contacts keyed by string, so both can be passed around as
 * one object. The constructor and setters store the given collections themselves, and the getters
 * return those same instances.
 */
package com.misalia.messe.model;

import java.util.LinkedHashMap;
import java.util.List;

public class EventDataAndContactModel
{

	private List<EventData> mEventData;
	/**
	 * A LinkedHashMap keeps the contacts in insertion order during iteration. The no-arg
	 * constructor leaves both fields null.
	 */
	private LinkedHashMap<String, EventContactData> mEventContactData;
	
	public EventDataAndContactModel()
	{
		
	}
	
	public EventDataAndContactModel(List<EventData> eventData, LinkedHashMap<String, EventContactData> eventContactData)
	{
		mEventData = eventData;
		mEventContactData = eventContactData;
	}


	public List<EventData> getEventData()
	{
		return mEventData;
	}


	public void setEventData(List<EventData> eventData)
	{
		mEventData = eventData;
	}


	public LinkedHashMap<String, EventContactData> getEventContactData()
	{
		return mEventContactData;
	}


	public void setEventContactData(LinkedHashMap<String, EventContactData> eventContactData)
	{
		mEventContactData = eventContactData;
	}

	
	
}
