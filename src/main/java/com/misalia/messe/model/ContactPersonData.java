/*
 * Wraps one contact person parsed from a JSON object, copying selected string fields into final
 * members while keeping the source object for writing back. The static read adds a parsed instance
 * to a LongSparseArray keyed by an ID derived from name, address, email and phone. The static
 * write turns such a map back into a JSON array by emitting each stored source object. SortByName
 * orders instances by last name, ascending or reversed. Only the full name is computed lazily and
 * cached; every other accessor returns a value fixed at construction.
 */
package com.misalia.messe.model;

import android.support.v4.util.LongSparseArray;

import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPersonData
{
	private static final String JSON_COMPANY = "company";

	private static final String JSON_SALUTATION = "salutation";

	private static final String JSON_LASTNAME = "lastname";

	private static final String JSON_FIRSTNAME = "firstname";

	private static final String JSON_POSITION = "position";

	private static final String JSON_DEPARTMENT = "department";

	private static final String JSON_EMAIL = "email";

	private static final String JSON_ADDRESS = "address1";

	private static final String JSON_PHONE = "phone1";

	private static final String JSON_WEBSITE = "website";

	private static final String JSON_ACAD_TITLE = "academic_title";

	private static final String JSON_CITY = "city";

	private static final String JSON_COUNTRY = "country";

	private static final String JSON_FAX = "fax";

	private static final String JSON_POSTCODE_CITY = "post_code_city";

	private static final String JSON_POST_BOX = "post_box";

	private static final String JSON_POSTCODE_BOX = "post_code_box";

	private static final String JSON_PHOTO_URL = "photo_url";

	private static final String JSON_PHOTO_THUMBNAIL_URL = "photo_thumbnail_url";

	/**
	 * Returned as-is by getJSON, so write emits this exact instance rather than a rebuilt object,
	 * and keys this class never parses survive the round trip.
	 */
	private final JSONObject jsonObject; // Keep the original JSON object

	private final String mCompany;

	/**
	 * Filled from the "salutation" key.
	 */
	private final String mGender;

	private final String mLastName;

	private final String mFirstName;

	private final String mPosition;

	private final String mDepartment;

	private final String mEmail;

	private final String mAddress;

	private final String mPhone;

	private final String mWebsite;

	private final String mAkadTitle;

	private final String mCity;

	private final String mCountry;

	private final String mFax;

	private final String mPostcodeCity;

	private final String mPostBox;

	private final String mPostcodeBox;

	private final String mPhotoUrl;

	private final String mPhotoThumbnailUrl;

	/**
	 * Not final because getFullName builds it on first call; the constructor triggers that while
	 * deriving the ID.
	 */
	private String mFullName;

	/**
	 * Sum of four int hash codes added in int arithmetic, so it wraps within int range before
	 * being widened to long; contacts with equal full name, address, email and phone share an ID.
	 */
	private final long mContactPersonID;

	/**
	 * Adds one contact keyed by its derived ID, so a contact whose ID is already present replaces
	 * the earlier entry; a null list or object makes this a no-op.
	 */
	public static void read(LongSparseArray<ContactPersonData> list, JSONObject jsonObject)
	{
		if (list == null || jsonObject == null)
		{
			return;
		}

		ContactPersonData contactPerson = new ContactPersonData(jsonObject);
		if (contactPerson != null)
		{
			list.put(contactPerson.getID(), contactPerson);
		}
	}

	/**
	 * Stores under key a JSON array of every contact's source object, in the map's ascending key
	 * order; any null argument skips writing and leaves json untouched.
	 */
	public static void write(JSONObject json, String key, LongSparseArray<ContactPersonData> list) throws JSONException
	{
		if (json == null || key == null || list == null)
		{
			return;
		}

		JSONArray array = new JSONArray();
		for (int i = 0; i < list.size(); i++)
		{
			ContactPersonData data = list.valueAt(i);

			array.put(data.getJSON());
		}

		json.put(key, array);
	}

	public ContactPersonData(JSONObject jsonObject)
	{
		this.jsonObject = jsonObject;

		mCompany = JSON.getString(jsonObject, JSON_COMPANY);
		mGender = JSON.getString(jsonObject, JSON_SALUTATION);
		mLastName = JSON.getString(jsonObject, JSON_LASTNAME);
		mFirstName = JSON.getString(jsonObject, JSON_FIRSTNAME);
		mPosition = JSON.getString(jsonObject, JSON_POSITION);
		mDepartment = JSON.getString(jsonObject, JSON_DEPARTMENT);
		mEmail = JSON.getString(jsonObject, JSON_EMAIL);
		mAddress = JSON.getString(jsonObject, JSON_ADDRESS);
		mPhone = JSON.getString(jsonObject, JSON_PHONE);
		mWebsite = JSON.getString(jsonObject, JSON_WEBSITE);
		mAkadTitle = JSON.getString(jsonObject, JSON_ACAD_TITLE);
		mCity = JSON.getString(jsonObject, JSON_CITY);
		mCountry = JSON.getString(jsonObject, JSON_COUNTRY);
		mFax = JSON.getString(jsonObject, JSON_FAX);
		mPostcodeCity = JSON.getString(jsonObject, JSON_POSTCODE_CITY);
		mPostBox = JSON.getString(jsonObject, JSON_POST_BOX);
		mPostcodeBox = JSON.getString(jsonObject, JSON_POSTCODE_BOX);
		mPhotoUrl = JSON.getString(jsonObject, JSON_PHOTO_URL);
		mPhotoThumbnailUrl = JSON.getString(jsonObject, JSON_PHOTO_THUMBNAIL_URL);

		// Must run after the first and last names are assigned, since getFullName caches its
		// result on the first call and never rebuilds it.
		mContactPersonID = getFullName().hashCode() + getAddress().hashCode() + getEmail().hashCode()
				+ getPhone().hashCode();
	}

	/**
	 * INVERSE passes the two arguments in swapped order, reversing the order DEFAULT gives; only
	 * last names take part in the comparison.
	 */
	public static class SortByName implements Comparator<ContactPersonData>
	{
		public static final SortByName DEFAULT = new SortByName(false);

		public static final SortByName INVERSE = new SortByName(true);

		private final boolean inverse;

		private SortByName(boolean inverse)
		{
			this.inverse = inverse;
		}

		@Override
		public int compare(ContactPersonData lhs, ContactPersonData rhs)
		{
			return inverse ? Utils.compareTextTo(rhs.getLastName(), lhs.getLastName()) : //
					Utils.compareTextTo(lhs.getLastName(), rhs.getLastName());
		}
	}

	public String getAddress()
	{
		return mAddress;
	}

	public String getAkadTitle()
	{
		return mAkadTitle;
	}

	public String getCity()
	{
		return mCity;
	}

	public String getCompany()
	{
		return mCompany;
	}

	/**
	 * Joins the four parts with single spaces and drops none, so an empty part leaves a double
	 * space in the result.
	 */
	public String getCompleteAddress()
	{
		return mAddress + " " + mPostcodeCity + " " + mCity + " " + mCountry;
	}

	public String getCountry()
	{
		return mCountry;
	}

	public String getDepartment()
	{
		return mDepartment;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public String getFax()
	{
		return mFax;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	/**
	 * Example: first "Anna" and last "Berg" give "Anna Berg"; only a first name gives "Anna " with
	 * a trailing space; neither gives "". Caching is sound because both names are final.
	 */
	public String getFullName()
	{
		if (mFullName == null)
		{
			mFullName = "";

			if (Utils.isNullOrEmpty(mFirstName) == false)
			{
				mFullName += mFirstName;
				mFullName += " ";
			}

			if (Utils.isNullOrEmpty(mLastName) == false)
			{
				mFullName += mLastName;
			}
		}
		return mFullName;
	}

	public String getGender()
	{
		return mGender;
	}

	public long getID()
	{
		return mContactPersonID;
	}

	public JSONObject getJSON() throws JSONException
	{
		return jsonObject;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getPhone()
	{
		return mPhone;
	}

	public String getPhotoThumbnailUrl()
	{
		return mPhotoThumbnailUrl;
	}

	public String getPhotoUrl()
	{
		return mPhotoUrl;
	}

	public String getPosition()
	{
		return mPosition;
	}

	public String getPostBox()
	{
		return mPostBox;
	}

	public String getPostcodeBox()
	{
		return mPostcodeBox;
	}

	public String getPostcodeCity()
	{
		return mPostcodeCity;
	}

	public String getWebsite()
	{
		return mWebsite;
	}
}
