/*
 * Models a contact message to an exhibitor, either created fresh from exhibitor data or restored
 * from JSON, and stored as a JSON array. The ID, creation time and recipient fields are fixed once
 * built, while sender details, date and message are set afterwards through setters. The static
 * read fills a LongSparseArray keyed by ID from a JSON array, and write turns such a map back into
 * an array through toJSON using the same keys. Equality and hash code depend on the ID alone.
 */
package com.misalia.messe.model;

import android.support.v4.util.LongSparseArray;

import com.misalia.utils.DateTime;
import com.misalia.utils.JSON;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRequest
{
	private static final String JSON_ID = "id";

	private static final String JSON_CREATED_AT = "createdAt";

	private static final String JSON_SENDER_SALUATION = "senderSalutation";

	private static final String JSON_SENDER_NAME = "senderName";

	private static final String JSON_SENDER_COMPANY = "senderCompany";

	private static final String JSON_SENDER_MAIL_ADDR = "senderMailAddress";

	private static final String JSON_DATE = "date";

	private static final String JSON_MESSAGE = "message";

	private static final String JSON_RECIPIENT_COMPANY = "recipientCompany";

	private static final String JSON_RECIPIENT_MAIL_ADDR = "recipientMailAddress";

	/**
	 * Stored salutation codes; a JSON object without the salutation key reads as 0, which matches
	 * neither.
	 */
	public static final int SALUTATION_FEMALE = 1;

	public static final int SALUTATION_MALE = 2;

	/**
	 * Taken from the exhibitor's identifier, so in a LongSparseArray keyed by id a second request
	 * for the same exhibitor replaces the first.
	 */
	public final long id;

	public final Date mCreatedAt;

	private int mSenderSalutation;

	private String mSenderName;

	private String mSenderCompany;

	private String mSenderMailAddress;

	private Date mDate;

	private String mMessage;

	private final String mRecipientCompany;

	private final String mRecipientMailAddress;

	/**
	 * Starts a new request stamped with the current time; sender fields, date and message stay
	 * null or zero until set.
	 */
	public ContactRequest(ExhibitorMainData exhibitor)
	{
		id = exhibitor.getIdentifier();
		mCreatedAt = new Date();
		mRecipientMailAddress = exhibitor.getEmail();
		mRecipientCompany = exhibitor.getName();
	}

	private ContactRequest(JSONObject json)
	{
		id = json.optLong(JSON_ID);
		// A missing createdAt reads as 0, giving a Date at the epoch.
		mCreatedAt = new Date(json.optLong(JSON_CREATED_AT));

		mSenderSalutation = json.optInt(JSON_SENDER_SALUATION);
		mSenderName = JSON.getString(json, JSON_SENDER_NAME);
		mSenderCompany = JSON.getString(json, JSON_SENDER_COMPANY);
		mSenderMailAddress = JSON.getString(json, JSON_SENDER_MAIL_ADDR);

		// Long.MIN_VALUE marks an absent date, so a missing key leaves mDate null instead of the
		// epoch; toJSON likewise omits the key when mDate is null.
		final long mills = json.optLong(JSON_DATE, Long.MIN_VALUE);
		if (mills != Long.MIN_VALUE)
		{
			mDate = new Date(mills);
		}

		mMessage = JSON.getString(json, JSON_MESSAGE);

		mRecipientCompany = JSON.getString(json, JSON_RECIPIENT_COMPANY);
		mRecipientMailAddress = JSON.getString(json, JSON_RECIPIENT_MAIL_ADDR);
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put(JSON_ID, id);
		json.put(JSON_CREATED_AT, mCreatedAt.getTime());
		json.put(JSON_SENDER_SALUATION, mSenderSalutation);
		json.put(JSON_SENDER_NAME, mSenderName);
		json.put(JSON_SENDER_COMPANY, mSenderCompany);
		json.put(JSON_SENDER_MAIL_ADDR, mSenderMailAddress);
		if (mDate != null)
		{
			json.put(JSON_DATE, mDate.getTime());
		}
		json.put(JSON_MESSAGE, mMessage);
		json.put(JSON_RECIPIENT_COMPANY, mRecipientCompany);
		json.put(JSON_RECIPIENT_MAIL_ADDR, mRecipientMailAddress);

		return json;
	}

	public Date getCreatedAt()
	{
		return mCreatedAt;
	}

	public int getSenderSalutation()
	{
		return mSenderSalutation;
	}

	public void setSenderSalutation(int senderSalutation)
	{
		mSenderSalutation = senderSalutation;
	}

	public String getSenderName()
	{
		return mSenderName;
	}

	public void setSenderName(String senderName)
	{
		mSenderName = senderName;
	}

	public String getSenderCompany()
	{
		return mSenderCompany;
	}

	public void setSenderCompany(String senderCompany)
	{
		mSenderCompany = senderCompany;
	}

	public String getSenderMailAddress()
	{
		return mSenderMailAddress;
	}

	public void setSenderMailAddress(String senderMailAddress)
	{
		mSenderMailAddress = senderMailAddress;
	}

	public Date getDate()
	{
		return mDate;
	}

	/**
	 * Returns an empty string rather than null when no date is set.
	 */
	public String getISO8601Date()
	{
		if (mDate == null)
		{
			return "";
		}

		return DateTime.toString(mDate, DateTime.DATE_FORMAT_ISO8601);
	}

	public void setDate(Date date)
	{
		mDate = date;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	public String getRecipientCompany()
	{
		return mRecipientCompany;
	}

	public String getRecipientMailAddress()
	{
		return mRecipientMailAddress;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.getDefault(), "%d: %s, %s", id, mSenderName, mMessage);
	}

	public boolean equals(ContactRequest other)
	{
		if (other == null)
		{
			return false;
		}

		if (other == this)
		{
			return true;
		}

		return other.id == id ? true : false;
	}

	@Override
	public int hashCode()
	{
		// Keeps only the low 32 bits of id; equal ids still give equal hashes, as both equals
		// overloads require.
		return (int) id;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}

		if (other == this)
		{
			return true;
		}

		if (other instanceof ContactRequest)
		{
			return equals((ContactRequest)other);
		}

		return false;
	}

	/**
	 * Array entries that are not JSON objects are skipped; a later entry whose id is already
	 * present replaces the earlier one.
	 */
	public static void read(LongSparseArray<ContactRequest> list, JSONArray array)
	{
		if (list == null || array == null)
		{
			return;
		}

		for (int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.optJSONObject(i);

			ContactRequest request = null;
			if (json != null)
			{
				request = new ContactRequest(json);
			}

			if (request != null)
			{
				list.put(request.id, request);
			}
		}
	}

	/**
	 * A request whose toJSON throws is logged and left out, so the array can be shorter than the
	 * map; only the final put can throw to the caller.
	 */
	public static void write(JSONObject json, String key, LongSparseArray<ContactRequest> list) throws JSONException
	{
		if (json == null || key == null || list == null)
		{
			return;
		}

		JSONArray array = new JSONArray();
		for (int i = 0; i < list.size(); i++)
		{
			try
			{
				ContactRequest request = list.valueAt(i);

				array.put(request.toJSON());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		json.put(key, array);
	}
}
