package com.misalia.utils;

import android.text.TextUtils;

import com.misalia.connection.DataLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class Utils
{
	private Utils()
	{
	}

	public static boolean isNullOrEmpty(String string)
	{
		return TextUtils.isEmpty(string);
	}

	public static boolean isNullOrEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, 32 characters; safe as a file name.
	 */
	public static String md5(String string)
	{
		try
		{
			final byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(Charset.forName("UTF-8")));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the stream to its end and closes it; read errors end reading silently.
	 */
	public static String convertStreamToString(InputStream is)
	{
		final String str = DataLoader.convertStreamToString(is);
		try
		{
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Case-insensitive order from the first letter or digit on, so a sorted list keeps the
	 * sections of getFirstAlphanumeric together. Null counts as empty and sorts first.
	 */
	public static int compareTextTo(String lhs, String rhs)
	{
		return String.CASE_INSENSITIVE_ORDER.compare(fromFirstAlphanumeric(lhs), fromFirstAlphanumeric(rhs));
	}

	private static String fromFirstAlphanumeric(String string)
	{
		if (string == null)
		{
			return "";
		}
		int i = 0;
		while (i < string.length() && !Character.isLetterOrDigit(string.charAt(i)))
		{
			i++;
		}
		return string.substring(i);
	}

	/**
	 * The search form of a text: upper case with Locale.US, as the event search strings are.
	 * Spaces and diacritics are kept, and normalizing twice gives the same text.
	 */
	public static String normalizeString(String string)
	{
		return string != null ? string.toUpperCase(Locale.US) : "";
	}

	/**
	 * True when the text holds a non-ASCII character, which SQLite's UPPER and LIKE do not fold.
	 */
	public static boolean containsSpecialChar(String string)
	{
		if (string != null)
		{
			for (int i = 0; i < string.length(); i++)
			{
				if (string.charAt(i) > 0x7F)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first letter or digit as it stands, or "" when there is none; never null.
	 */
	public static String getFirstAlphanumeric(String string)
	{
		final String rest = fromFirstAlphanumeric(string);
		return rest.length() > 0 ? rest.substring(0, 1) : "";
	}

	/**
	 * One upper-case character as tab caption of an event location or contributor, "-" when the
	 * text has no letter or digit.
	 */
	public static String getEventCaption(String string)
	{
		final String caption = getFirstAlphanumeric(normalizeString(string));
		return caption.length() > 0 ? caption.toUpperCase(Locale.US) : "-";
	}

	/**
	 * Cuts a text longer than max characters to max and appends an ellipsis.
	 */
	public static String ellipsize(String text, int max)
	{
		return text.length() > max ? text.substring(0, max) + "\u2026" : text;
	}

	/**
	 * Language codes such as "de" as language names in the device language, joined with ", ";
	 * an unknown code is shown as it is.
	 */
	public static String languageCodeListToString(List<String> codes)
	{
		final List<String> names = new ArrayList<String>();
		for (String code : codes)
		{
			final String name = new Locale(code).getDisplayLanguage();
			names.add(TextUtils.isEmpty(name) ? code : name);
		}
		return TextUtils.join(", ", names);
	}
}
