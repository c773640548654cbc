/*
 * Holds an event's start and end both as epoch milliseconds and as ISO 8601 strings. Either form
 * can be given, and the strings are derived from the times on the first getter call and cached.
 */
package com.misalia.messe.model;

import com.misalia.utils.DateTime;

import java.text.ParseException;
import java.util.Calendar;

public class EventStartEnd
{
	private String mStartString, mEndString;
	private long mStartTime, mEndTime;

	public EventStartEnd(long start, long end)
	{
		mStartTime = start;
		mEndTime = end;
	}

	/**
	 * If a string fails to parse, or parse returns null, that time stays 0 while the original
	 * string is kept. getStartString then returns the input, but getStartTime returns 0.
	 */
	public EventStartEnd(String start, String end)
	{
		mStartString = start;
		mEndString = end;

		try
		{
			Calendar cal = DateTime.parse(mStartString, DateTime.DATE_FORMAT_ISO8601);
			if (cal != null)
			{
				mStartTime = cal.getTimeInMillis();
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		try
		{
			Calendar cal = DateTime.parse(mEndString, DateTime.DATE_FORMAT_ISO8601);
			if (cal != null)
			{
				mEndTime = cal.getTimeInMillis();
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	public String getEndString()
	{
		if (mEndString == null)
		{
			mEndString = DateTime.toString(getEndTime(), DateTime.DATE_FORMAT_ISO8601);
		}

		return mEndString;
	}

	public String getStartString()
	{
		if (mStartString == null)
		{
			mStartString = DateTime.toString(getStartTime(), DateTime.DATE_FORMAT_ISO8601);
		}

		return mStartString;
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public long getEndTime()
	{
		return mEndTime;
	}
}
