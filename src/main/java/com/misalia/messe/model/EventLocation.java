/*
 * Describes the place of an event, read from a JSONObject or a JsonReader and written by two
 * toJSON overloads. getAddress builds a postal address, but only for the TYPE_STADT type. getText
 * combines name, address, hall and booth into multi-line text. Both results are cached after they
 * are built. The two read paths give different defaults for absent keys, which matters for
 * getLocation and isDisplayable.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLocation
{
	/**
	 * getAddress compares type with equals, so the type value must match TYPE_STADT exactly,
	 * including case.
	 */
	public static String TYPE_MESSE = "MESSE";
	public static String TYPE_STADT = "STADT";

	private String type, name, street, zipcode, location, district;
	private boolean displayable;
	private String hall, booth, website;
	private String mAddress, text;

	/**
	 * Returns null for null input, or when "name" or "type" is missing and getString throws.
	 */
	public static EventLocation fromJSON(JSONObject jsonObj)
	{
		EventLocation loc = null;
		if (jsonObj != null)
		{
			try {
				loc = new EventLocation(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return loc;
	}
	
	/**
	 * Returns null when name or type is missing or empty, or when reading throws.
	 */
	public static EventLocation fromJSON(JsonReader jsonReader)
	{
		try
		{
			final EventLocation loc = new EventLocation(jsonReader);
			if (loc.isValid())
			{
				return loc;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Name and type are required here. displayable defaults to true, and the other strings default
	 * to "".
	 */
	public EventLocation(JSONObject jsonObj) throws JSONException
	{
		name = jsonObj.getString("name");
		type = jsonObj.getString("type");
		displayable = jsonObj.optBoolean("displayable", true);
		hall = jsonObj.optString("hall");
		booth = jsonObj.optString("booth");
		website = jsonObj.optString("website");

		street = jsonObj.optString("street");
		zipcode = jsonObj.optString("zipcode");
		location = jsonObj.optString("location");
		district = jsonObj.optString("district");
	}
	
	/**
	 * Absent keys leave strings null, and displayable stays false because that is the field
	 * default. This differs from the JSONObject constructor, which defaults displayable to true.
	 */
	public EventLocation(JsonReader jsonReader) throws IOException
	{
		this.zipcode = null;
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			final String name = jsonReader.nextName();
			if (name.equals("name"))
			{
				this.name = jsonReader.nextString();
			}
			else if (name.equals("type"))
			{
				this.type = jsonReader.nextString();
			}
			else if (name.equals("hall"))
			{
				this.hall = jsonReader.nextString();
			}
			else if (name.equals("booth"))
			{
				this.booth = jsonReader.nextString();
			}
			else if (name.equals("website"))
			{
				this.website = jsonReader.nextString();
			}
			else if (name.equals("street"))
			{
				this.street = jsonReader.nextString();
			}
			else if (name.equals("zipcode"))
			{
				this.zipcode = jsonReader.nextString();
			}
			else if (name.equals("location"))
			{
				this.location = jsonReader.nextString();
			}
			else if (name.equals("district"))
			{
				this.district = jsonReader.nextString();
			}
			else if (name.equals("displayable"))
			{
				this.displayable = jsonReader.nextBoolean();
			}
			else
			{
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
	}
	
	/**
	 * Only TYPE_STADT locations get an address, laid out as street on one line, then "zip
	 * location", then district. Parts S, Z, L and D give "S\nZ L\nD". A null result is not cached,
	 * so other types recompute it on each call.
	 */
	public String getAddress()
	{
		if (mAddress == null)
		{
			if (TYPE_STADT.equals(type))
			{
				StringBuilder builder = new StringBuilder();
				if (!TextUtils.isEmpty(street))
				{
					builder.append(street + "\n");
				}
				if (!TextUtils.isEmpty(zipcode))
				{
					builder.append(zipcode + " ");
				}
				if (!TextUtils.isEmpty(location))
				{
					builder.append(location);
				}
				if (!TextUtils.isEmpty(district))
				{
					if (builder.length() != 0)
						builder.append("\n");
					builder.append(district);
				}

				if (builder.length() > 0)
				{
					mAddress = builder.toString();
				}
			}
		}

		return mAddress;
	}

	public String getBooth()
	{
		return booth;
	}

	public String getDistrict()
	{
		return district;
	}

	public String getHall()
	{
		return hall;
	}

	/**
	 * Returns location whenever it is non-null, otherwise "hall | booth", or either one alone. The
	 * JSONObject constructor sets location to "" when absent, so those instances return "" and
	 * never use hall and booth. The streaming constructor leaves it null, so its instances fall
	 * back.
	 */
	public String getLocation()
	{
		if (location != null)
			return location;

		String loc = hall != null ? hall : "";
		if (!TextUtils.isEmpty(booth))
		{
			if (!TextUtils.isEmpty(loc))
			{
				loc += " | ";
			}
			loc += booth;
		}
		return loc;
	}

	public String getName()
	{
		return name;
	}

	public String getStreet()
	{
		return street;
	}

	/**
	 * Puts name, address and hall on separate lines. Booth joins the hall line with " | ", or else
	 * starts its own line. Name N, hall H and booth B give "N\nH | B". An empty result is cached
	 * as "".
	 */
	public String getText()
	{
		if (text == null)
		{
			StringBuilder builder = new StringBuilder();
			if (!TextUtils.isEmpty(name))
			{
				builder.append(name);
			}

			String address = getAddress();
			if (!TextUtils.isEmpty(address))
			{
				if (builder.length() != 0)
					builder.append("\n");
				builder.append(address);
			}

			if (!TextUtils.isEmpty(hall))
			{
				if (builder.length() != 0)
					builder.append("\n");
				builder.append(hall);
			}

			if (!TextUtils.isEmpty(booth))
			{
				// The " | " joiner applies only when a hall was appended. Otherwise booth goes on
				// a new line, or first if nothing precedes it.
				if (!TextUtils.isEmpty(hall))
					builder.append(" | ");
				else if (builder.length() != 0)
					builder.append("\n");
				builder.append(booth);
			}

			text = builder.toString();
		}

		return text;
	}

	public String getType()
	{
		return type;
	}
	
	public String getWebsite()
	{
		return website;
	}

	public String getZipcode()
	{
		return zipcode;
	}
	
	public boolean isDisplayable()
	{
		return displayable;
	}

	/**
	 * Name and type are always put, but a null value makes put drop that key. displayable is
	 * always written.
	 */
	public JSONObject toJSON()
	throws JSONException
	{
		final JSONObject jsonObj = new JSONObject();
		
		jsonObj.put("name", name);
		jsonObj.put("type", type);
		jsonObj.put("displayable", displayable);
		if (hall != null)
			jsonObj.put("hall", hall);
		if (booth != null)
			jsonObj.put("booth", booth);
		if (website != null)
			jsonObj.put("website", website);
		
		if (street != null)
			jsonObj.put("street", street);
		if (zipcode != null)
			jsonObj.put("zipcode", zipcode);
		if (location != null)
			jsonObj.put("location", location);
		if (district != null)
			jsonObj.put("district", district);
		
		return jsonObj;
	}
	
	/**
	 * displayable is written only when true. Reading this output back through the JsonReader
	 * constructor then gives false for an absent key, which matches.
	 */
	public void toJSON(JsonWriter jsonWriter)
	{
		try
		{
			jsonWriter.beginObject();
			if (name != null)
			{
				jsonWriter.name("name").value(name);
			}
			if (type != null)
			{
				jsonWriter.name("type").value(type);
			}
			if (displayable)
			{
				jsonWriter.name("displayable").value(displayable);
			}
			if (hall != null)
			{
				jsonWriter.name("hall").value(hall);
			}
			if (booth != null)
			{
				jsonWriter.name("booth").value(booth);
			}
			if (website != null)
			{
				jsonWriter.name("website").value(website);
			}
			if (street != null)
			{
				jsonWriter.name("street").value(street);
			}
			if (zipcode != null)
			{
				jsonWriter.name("zipcode").value(zipcode);
			}
			if (location != null)
			{
				jsonWriter.name("location").value(location);
			}
			if (district != null)
			{
				jsonWriter.name("district").value(district);
			}
			jsonWriter.endObject();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Both name and type must be non-empty for the streaming factory to return the location.
	 */
	private boolean isValid()
	{
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(type);
	}
}
