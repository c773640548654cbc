/*
 * Holds one contact person for an event. It is read either from a JSONObject or streamed from a
 * JsonReader, and written back by the two toJSON overloads using the same keys. The display name,
 * full name, filter name and caption are built on their first call and then cached in fields. The
 * setters do not reset those caches, so a derived string keeps the value it had when first
 * requested. Sorting, compareTo and toString all go through getFilterName, so contacts order and
 * print by their normalized "last first" name.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.misalia.utils.Utils;

import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventContactData implements Comparable<EventContactData>, ISearchFilter
{
	/**
	 * The parsers store whatever integer the "type" key holds and do not check it against these
	 * constants.
	 */
	public final static int TYPE_REFERENT = 0, TYPE_ORGANIZER = 1, TYPE_CONTRIBUTOR = 2,
			TYPE_MODERATOR = 3;

	/**
	 * Neither parser nor either toJSON overload touches this field. It is set only by the long
	 * constructor or setIdentifier, and the no-arg constructor sets it to -1.
	 */
	private long mIdentifier;

	/**
	 * Orders contacts by getFilterName using String.compareTo, so the comparison is character by
	 * character on the normalized name. DEFAULT sorts ascending and INVERSE sorts descending.
	 */
	public static class SortByName implements Comparator<EventContactData>
	{
		public static final SortByName DEFAULT = new SortByName(false);
		public static final SortByName INVERSE = new SortByName(true);

		private final boolean inverse;

		private SortByName(boolean inverse)
		{
			this.inverse = inverse;
		}

		@Override
		public int compare(EventContactData lhs, EventContactData rhs)
		{
			final int result = lhs.getFilterName().compareTo(rhs.getFilterName());
			// Negating flips the sign, so the order reverses. For example, "a" against "b" gives a
			// negative result, which INVERSE returns as positive.
			return inverse ? -result : result;
		}
	}

	/**
	 * mDisplayName, mFilterName, mFullName and mCaption are lazy caches and stay null until their
	 * getter runs. mFreeText, mPhotoUrl and mExhibitorId are never parsed or serialized; only
	 * their setters fill them.
	 */
	private String mGender, mFirstName, mLastName, mPosition, mTitle, mCvHtml, mPostCode, mEmail,
			mPhone, mWebsite, mCity, mAddress, mDisplayName, mFreeText, mFilterName,
			mPhotoUrl, mFullName, mCaption;

	private int mSortOrder, mType;
	private long mExhibitorId;

	/**
	 * Returns null when the input is null, or when the constructor throws and the exception is
	 * only printed.
	 */
	public static EventContactData fromJson(JSONObject jsonObj)
	{
		EventContactData data = null;
		if (jsonObj != null)
		{
			try {
				data = new EventContactData(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Returns null if reading throws an IOException. The caller's reader is then left wherever
	 * parsing stopped.
	 */
	public static EventContactData fromJson(JsonReader jsonReader)
	{
		EventContactData data = null;
		try {
			data = new EventContactData(jsonReader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	
	public EventContactData()
	{
		this(-1);
	}
	
	/**
	 * Absent string keys become "" and absent ints become 0. The last name falls back to the
	 * "name" key when "lastname" is missing, so {"name":"Smith"} yields the last name Smith.
	 */
	public EventContactData(JSONObject jsonObj) throws JSONException
	{
		mGender = jsonObj.optString("salutation");
		mFirstName = jsonObj.optString("firstname");
		mLastName = jsonObj.optString("lastname", jsonObj.optString("name"));
		mPosition = jsonObj.optString("position");
		mTitle = jsonObj.optString("title");
		mCvHtml = jsonObj.optString("vita");
		mPostCode = jsonObj.optString("postcode");
		mEmail = jsonObj.optString("email");
		mPhone = jsonObj.optString("phone");
		mWebsite = jsonObj.optString("website");
		mCity = jsonObj.optString("city");
		mSortOrder = jsonObj.optInt("sortorder");
		mAddress = jsonObj.optString("address");
		mType = jsonObj.optInt("type");
	}
	
	/**
	 * Unlike the JSONObject constructor, absent keys leave string fields null rather than "". Both
	 * "name" and "lastname" set the last name, so whichever comes later in the object wins.
	 */
	public EventContactData(JsonReader jsonReader) throws IOException
	{
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			final String name = jsonReader.nextName();
			if (name.equals("salutation"))
			{
				mGender = jsonReader.nextString();
			}
			else if (name.equals("firstname"))
			{
				mFirstName = jsonReader.nextString();
			}
			else if (name.equals("name"))
			{
				mLastName = jsonReader.nextString();
			}
			else if (name.equals("lastname"))
			{
				mLastName = jsonReader.nextString();
			}
			else if (name.equals("position"))
			{
				mPosition = jsonReader.nextString();
			}
			else if (name.equals("title"))
			{
				mTitle = jsonReader.nextString();
			}
			else if (name.equals("vita"))
			{
				mCvHtml = jsonReader.nextString();
			}
			else if (name.equals("postcode"))
			{
				mPostCode = jsonReader.nextString();
			}
			else if (name.equals("email"))
			{
				mEmail = jsonReader.nextString();
			}
			else if (name.equals("phone"))
			{
				mPhone = jsonReader.nextString();
			}
			else if (name.equals("website"))
			{
				mWebsite = jsonReader.nextString();
			}
			else if (name.equals("city"))
			{
				mCity = jsonReader.nextString();
			}
			else if (name.equals("sortorder"))
			{
				mSortOrder = jsonReader.nextInt();
			}
			else if (name.equals("address"))
			{
				mAddress = jsonReader.nextString();
			}
			else if (name.equals("type"))
			{
				mType = jsonReader.nextInt();
			}
			else
			{
				// Skipping the whole value, including any nested object or array, keeps the reader
				// aligned so the next nextName sees the following key.
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
	}
	
	public EventContactData(long id)
	{
		mIdentifier = id;
	}

	@Override
	public int compareTo(EventContactData another)
	{
		return SortByName.DEFAULT.compare(this, another);
	}

	public String getAddress()
	{
		return mAddress;
	}

	public String getCity()
	{
		return mCity;
	}

	public String getCvHtml()
	{
		return mCvHtml;
	}

	/**
	 * Builds "Title Last, First" and skips empty parts. Title "Dr.", last "Meyer" and first "Anna"
	 * give "Dr. Meyer, Anna". Only first "Anna" gives just "Anna".
	 */
	public String getDisplayName()
	{
		if (mDisplayName == null)
		{
			mDisplayName = "";

			if (!TextUtils.isEmpty(mTitle))
			{
				mDisplayName += mTitle;
			}

			if (!TextUtils.isEmpty(mLastName))
			{
				// Separators are added only when something precedes them, so the result never
				// starts with a space or a comma.
				if (!TextUtils.isEmpty(mDisplayName))
				{
					mDisplayName += " ";
				}

				mDisplayName += mLastName;
			}

			if (!TextUtils.isEmpty(mFirstName))
			{
				if (!TextUtils.isEmpty(mDisplayName))
				{
					mDisplayName += ", ";
				}

				mDisplayName += mFirstName;
			}
		}

		return mDisplayName;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public long getExhibitorId()
	{
		return mExhibitorId;
	}

	/**
	 * Contacts always report a count of 0 through the search filter interface.
	 */
	@Override
	public int getCount()
	{
		return 0;
	}

	/**
	 * Joins the normalized last name and first name with one space, trims the result, then removes
	 * quote marks, commas, parentheses and slashes. For example, a normalized last name "Smith
	 * (Jr.)" with no first name becomes "Smith Jr.".
	 */
	@Override
	public String getFilterName()
	{
		if (mFilterName == null)
		{
			mFilterName = "";

			if (!TextUtils.isEmpty(mLastName))
			{
				mFilterName += Utils.normalizeString(mLastName);
			}

			if (!TextUtils.isEmpty(mFirstName))
			{
				if (mFilterName.length() > 0)
				{
					mFilterName += " ";
				}

				mFilterName += Utils.normalizeString(mFirstName);
			}

			mFilterName = mFilterName.trim();
			mFilterName = mFilterName.replaceAll("[\"'“”„,()/]", "");
		}

		return mFilterName;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getFreeText()
	{
		return mFreeText;
	}

	/**
	 * Builds "Title First Last" in the usual reading order, for example "Dr. Anna Meyer", unlike
	 * the "Last, First" form from getDisplayName.
	 */
	public String getFullName()
	{
		if (mFullName == null)
		{
			mFullName = "";

			if (!TextUtils.isEmpty(mTitle))
			{
				mFullName += mTitle;
			}

			if (!TextUtils.isEmpty(mFirstName))
			{
				if (!TextUtils.isEmpty(mFullName))
				{
					mFullName += " ";
				}
				mFullName += mFirstName;

			}

			if (!TextUtils.isEmpty(mLastName))
			{
				if (!TextUtils.isEmpty(mFullName))
				{
					mFullName += " ";
				}
				mFullName += mLastName;
			}
		}

		return mFullName;
	}

	public String getGender()
	{
		return mGender;
	}

	/**
	 * Gives the numeric id as a decimal string, so an instance from the no-arg constructor yields
	 * "-1".
	 */
	@Override
	public String getIdentifier()
	{
		return String.valueOf(mIdentifier);
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getPhone()
	{
		return mPhone;
	}

	public String getPhotoUrl()
	{
		return mPhotoUrl;
	}

	public String getPosition()
	{
		return mPosition;
	}

	public String getPostCode()
	{
		return mPostCode;
	}

	public int getSortOrder()
	{
		return mSortOrder;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public int getType()
	{
		return mType;
	}

	public String getWebsite()
	{
		return mWebsite;
	}

	public void setAddress(String address)
	{
		mAddress = address;
	}

	public void setCity(String city)
	{
		mCity = city;
	}

	public void setCvHtml(String cvHtml)
	{
		mCvHtml = cvHtml;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public void setExhibitorId(long exhibitorId)
	{
		mExhibitorId = exhibitorId;
	}

	public void setFirstName(String firstName)
	{
		mFirstName = firstName;
	}

	public void setFreeText(String freeText)
	{
		mFreeText = freeText;
	}

	public void setGender(String gender)
	{
		mGender = gender;
	}

	public void setIdentifier(long identifier)
	{
		mIdentifier = identifier;
	}

	public void setLastName(String lastName)
	{
		mLastName = lastName;
	}

	public void setPhone(String phone)
	{
		mPhone = phone;
	}

	public void setPhotoUrl(String photourl)
	{
		mPhotoUrl = photourl;
	}

	public void setPosition(String position)
	{
		mPosition = position;
	}

	public void setPostCode(String postCode)
	{
		mPostCode = postCode;
	}

	public void setSortOrder(int sortOrder)
	{
		mSortOrder = sortOrder;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setType(int type)
	{
		mType = type;
	}

	/**
	 * Every field is put, but JSONObject.put with a null value removes the key, so null strings
	 * are left out. Last name is always written under "lastname", never "name".
	 */
	public JSONObject toJSON()
	{
		final JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("salutation", mGender);
			jsonObj.put("firstname", mFirstName);
			jsonObj.put("lastname", mLastName);
			jsonObj.put("position", mPosition);
			jsonObj.put("title", mTitle);
			jsonObj.put("vita", mCvHtml);
			jsonObj.put("postcode", mPostCode);
			jsonObj.put("email", mEmail);
			jsonObj.put("phone", mPhone);
			jsonObj.put("website", mWebsite);
			jsonObj.put("city", mCity);
			jsonObj.put("sortorder", mSortOrder);
			jsonObj.put("address", mAddress);
			jsonObj.put("type", mType);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}

	/**
	 * Null strings are skipped explicitly, while sortorder and type are always written. The keys
	 * match the JsonReader constructor, so reading this output back restores the same fields.
	 */
	public void toJSON(JsonWriter jsonWriter)
	{
		try
		{
			jsonWriter.beginObject();
			if (mGender != null)
			{
				jsonWriter.name("salutation").value(mGender);
			}
			if (mFirstName != null)
			{
				jsonWriter.name("firstname").value(mFirstName);
			}
			if (mLastName != null)
			{
				jsonWriter.name("lastname").value(mLastName);
			}
			if (mPosition != null)
			{
				jsonWriter.name("position").value(mPosition);
			}
			if (mTitle != null)
			{
				jsonWriter.name("title").value(mTitle);
			}
			if (mCvHtml != null)
			{
				jsonWriter.name("vita").value(mCvHtml);
			}
			if (mPostCode != null)
			{
				jsonWriter.name("postcode").value(mPostCode);
			}
			if (mEmail != null)
			{
				jsonWriter.name("email").value(mEmail);
			}
			if (mPhone != null)
			{
				jsonWriter.name("phone").value(mPhone);
			}
			if (mWebsite != null)
			{
				jsonWriter.name("website").value(mWebsite);
			}
			if (mCity != null)
			{
				jsonWriter.name("city").value(mCity);
			}
			if (mAddress != null)
			{
				jsonWriter.name("address").value(mAddress);
			}
			jsonWriter.name("sortorder").value(mSortOrder);
			jsonWriter.name("type").value(mType);
			jsonWriter.endObject();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the normalized filter name, so printing a contact shows that name rather than the
	 * display name.
	 */
	@Override
	public String toString()
	{
		return getFilterName();
	}

	/**
	 * Takes the first alphanumeric character of the normalized last name, falling back to the
	 * first name and then the title. It upper-cases with Locale.US so the letter does not depend
	 * on the device locale. The caption is "" when all three are empty.
	 */
	public String getCaption()
	{
		if (mCaption == null)
		{
			if (!TextUtils.isEmpty(mLastName))
			{
				mCaption = Utils.getFirstAlphanumeric(Utils.normalizeString(mLastName)).toUpperCase(Locale.US);
			}
			else if (!TextUtils.isEmpty(mFirstName))
			{
				mCaption = Utils.getFirstAlphanumeric(Utils.normalizeString(mFirstName)).toUpperCase(Locale.US);
			}
			else if (!TextUtils.isEmpty(mTitle))
			{
				mCaption = Utils.getFirstAlphanumeric(Utils.normalizeString(mTitle)).toUpperCase(Locale.US);
			}
			else
			{
				mCaption = "";
			}
		}

		return mCaption;
	}
}
