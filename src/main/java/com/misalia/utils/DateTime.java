/*
 * Parses ISO-8601 timestamps and formats dates and times, by default in the Europe/Berlin zone.
 * createFormat turns integer style constants into SimpleDateFormat instances, and getFormat caches
 * them per style in a static map. The toString overloads format with these and then shorten any
 * "(UTC+hhmm)" suffix in formatTimeZone. Parsing goes through parse, which accepts only the ISO
 * style and normalizes the text in parseIso8601 before the cached ISO formatter reads it. All
 * formatters are shared static state, and only the formatDate overloads are synchronized.
 */
package com.misalia.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.SparseArray;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat", "NewApi", "DefaultLocale"})
@SuppressWarnings("unused")
public class DateTime {

	// Base value for the style codes below, which sit at offsets 1 to 9, 16 and 17 above it; parse
	// accepts only this value.
	public static final int DATE_FORMAT_ISO8601 = 0x11110000;
	public static final String DATE_FORMAT_STRING_ISO8601 = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String DATE_FORMAT_STRING_RFC822 = "EEE, dd MMMM yyyy HH:mm:ss Z";

	public static final String DATE_FORMAT_STRING_FAIR = "dd.MM.yyyy";

    public static final String DATE_FORMAT_STRING_TIME = "HH:mm";

	public static final int   DATE_STYLE_RFC822                   =   DATE_FORMAT_ISO8601 + 1;
	public static final int   DATE_STYLE_DATETIME                 =   DATE_STYLE_RFC822 + 1;
	public static final int   DATE_STYLE_DATETIME_NO_YEAR         =   DATE_STYLE_DATETIME + 1;
	public static final int   DATE_STYLE_DATETIME_WITH_TZ         =   DATE_STYLE_DATETIME + 2;
	public static final int   DATE_STYLE_DATE_ONLY                =   DATE_STYLE_DATETIME + 3;
	public static final int   DATE_STYLE_DATE_ONLY_WITH_TZ        =   DATE_STYLE_DATETIME + 4;
	public static final int   DATE_STYLE_DATE_ONLY_NO_YEAR        =   DATE_STYLE_DATETIME + 5;
	public static final int   DATE_STYLE_TIME_ONLY                =   DATE_STYLE_DATETIME + 6;
	public static final int   DATE_STYLE_TIME_ONLY_WITH_TZ        =   DATE_STYLE_DATETIME + 7;

	public static final int   DATE_STYLE_DATE_TIME_ONLY           =   DATE_STYLE_DATETIME + 14;
	public static final int   DATE_STYLE_DATE_TIME_24H            =   DATE_STYLE_DATETIME + 15;

	private static DateFormat dateFormat;
	private static DateFormat timeFormat;

	// Per-style formatter cache filled lazily by getFormat; an instance taken from it is shared by
	// every caller of that style.
	private static SparseArray<SimpleDateFormat> sFormatMap;

	private static TimeZone sDefaultTimeZone;

	// Captures the text before "(UTC", the sign, two hour digits, two minute digits and the rest
	// for formatTimeZone; sUtcFormat rebuilds the suffix from those groups.
	private static final String sUtcRegEx = "(.*?)\\(UTC([\\+\\-])(\\d{2})(\\d{2})\\)(.*?)";
	private static final Pattern sUtcPattern = Pattern.compile(sUtcRegEx);
	private static final String sUtcFormat = "{head} (UTC{+}{h}{m}){tail}";

	static
	{
		sDefaultTimeZone = TimeZone.getTimeZone("Europe/Berlin");
	}

	public static SimpleDateFormat createDateFormatter(String formatString) {
		SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.getDefault());
		formatter.setTimeZone(getDefaultTimeZone());
		return formatter;
	}

	public static SimpleDateFormat createDateFormatter(String formatString,
													   Locale locale) {
		SimpleDateFormat formatter = new SimpleDateFormat(formatString, locale);
		formatter.setTimeZone(getDefaultTimeZone());
		return formatter;
	}

	public static float dateDiff(Calendar earliest, Calendar latest, int flags) {
		return difference(earliest.getTime(), latest.getTime(), flags);
	}

	// Converts the millisecond gap with fixed unit lengths: a year of 365.25 days, a month of one
	// twelfth of that, and days of 86,400,000 ms. For example, 36 hours asked for in Calendar.DATE
	// gives 1.5. The result is negative when latest precedes earliest, 1 when either date is null,
	// and 0 for any other field.
	public static float difference(Date earliest, Date latest, int flags) {
		if (earliest == null || latest == null)
			return 1;

		long diffInMs = latest.getTime() - earliest.getTime();

		switch (flags) {
			case Calendar.YEAR:
				return diffInMs / 31557600000F;
			case Calendar.MONTH:
				return diffInMs / 2629800000F;
			case Calendar.DATE:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK:
			case Calendar.DAY_OF_WEEK_IN_MONTH:
				return diffInMs / 86400000F;
			case Calendar.HOUR:
				return diffInMs / 3600000F;
			case Calendar.MINUTE:
				return diffInMs / 60000F;
		}

		return 0;
	}

    public static int getHour(String timeString)
    {
        // An empty or unparsable string becomes -1 ms from formatTimeToLong and is still turned
        // into an hour.
        return getHour(formatTimeToLong(timeString));
    }

    public static int getHour(long time)
    {
        Calendar calendar = Calendar.getInstance(getDefaultTimeZone());
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static String formatTime(long time)
    {
        // Created once with the zone in effect at that moment; a later setDefaultTimeZoneTimeZone
        // does not change it.
        if(timeFormat == null)
        {
            timeFormat = new SimpleDateFormat(DATE_FORMAT_STRING_TIME, Locale.GERMAN);
            timeFormat.setTimeZone(getDefaultTimeZone());
        }

        return timeFormat.format(time);
    }

    public static String formatTime(Calendar calendar)
    {
        return formatTime(calendar.getTimeInMillis());
    }

    // Parses ISO-8601 text and keeps only the HH:mm part in the default zone. A winter value of
    // 08:30Z therefore gives "09:30" in Berlin. Returns null for empty or unparsable input.
    public static String formatTime(String dateTime)
    {
        if(TextUtils.isEmpty(dateTime))
            return(null);

        Calendar calendar = null;

        try
        {
            calendar = parse(dateTime, DATE_FORMAT_ISO8601);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if(calendar != null)
            return  toString(calendar, DATE_STYLE_DATE_TIME_24H, getDefaultTimeZone());

        return(null);
    }

    // Returns epoch milliseconds, or -1 when the string is empty or cannot be parsed.
    public static long formatTimeToLong(String dateTime)
    {
        if(TextUtils.isEmpty(dateTime))
            return(-1);

        Calendar calendar = null;
        try
        {
            calendar = parse(dateTime, DATE_FORMAT_ISO8601);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if(calendar != null)
            return  calendar.getTimeInMillis();

        return(-1);
    }

    public static String formatDay(String dateTime)
    {
        if(TextUtils.isEmpty(dateTime))
            return(null);

        Calendar calendar = null;

        try
        {
            calendar = parse(dateTime, DATE_FORMAT_ISO8601);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if(calendar != null)
        {
            // This formatter is created on every call and keeps the JVM default time zone instead
            // of getDefaultTimeZone, unlike formatDate.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_FAIR, Locale.GERMAN);
            Date date = new Date(calendar.getTimeInMillis());

            return dateFormat.format(date);
        }

        return(null);
    }

	// Synchronized, as the event list's filter tasks format dates off the main thread and the
	// shared SimpleDateFormat is not thread-safe.
	public static synchronized String formatDate(long date) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_FAIR, Locale.GERMAN);
			dateFormat.setTimeZone(getDefaultTimeZone());
		}

		return dateFormat.format(date);
	}

	public static synchronized String formatDate(Calendar date) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_FAIR, Locale.GERMAN);
			dateFormat.setTimeZone(getDefaultTimeZone());
		}

		return dateFormat.format(date.getTime());
	}

	public static SimpleDateFormat getDateFormat(int style) {
		return getDateFormat(style, getDefaultTimeZone());
	}

	// Returns the cached per-style instance after setting its zone, so that zone stays set for
	// every later user of that style.
	public static SimpleDateFormat getDateFormat(int style, TimeZone timeZone) {
		SimpleDateFormat f = getFormat(style);
		f.setTimeZone(timeZone);
		return f;
	}

	// Builds a fresh default-locale instance on every call from java.text.DateFormat style
	// constants.
	public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle) {
		DateFormat f = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
		f.setTimeZone(getDefaultTimeZone());
		return f;
	}

	public static TimeZone getDefaultTimeZone() {
		return sDefaultTimeZone;
	}

	// A null string or any style other than DATE_FORMAT_ISO8601 throws IllegalArgumentException;
	// malformed text throws ParseException.
	public static Calendar parse(String datetime, int style) throws ParseException {
		if (datetime == null)
			throw new IllegalArgumentException("The specified date must not be null.");

		switch (style) {
			case DATE_FORMAT_ISO8601:
			{
				return parseIso8601(datetime);
			}
			default:
				throw new IllegalArgumentException("The specified format is not supported.");
		}
	}

	// Affects formatters created or zoned afterwards. timeFormat and dateFormat keep the zone they
	// were created with, while cached style formatters get the zone again on every getDateFormat
	// call.
	public static void setDefaultTimeZoneTimeZone(TimeZone defaultTimeZone) {
		sDefaultTimeZone = defaultTimeZone;
	}

	public static String toString(long date) {
		return toString(date, DATE_STYLE_DATETIME_WITH_TZ, getDefaultTimeZone());
	}

	public static String toString(Calendar calendar) {
		return toString(calendar, DATE_STYLE_DATETIME_WITH_TZ, getDefaultTimeZone());
	}

	public static String toString(Calendar calendar, int style) {
		return toString(calendar, style, getDefaultTimeZone());
	}

	public static String toString(long date, int style) {
		return toString(date, style, getDefaultTimeZone());
	}

	public static String toString(Calendar calendar, int style, TimeZone timeZone) {
		if (calendar == null)
			throw new IllegalArgumentException("The specified calendar must not be null.");

		return toString(calendar.getTime(), style, timeZone);
	}

	public static String toString(Date date) {
		return toString(date, DATE_STYLE_DATETIME_WITH_TZ, getDefaultTimeZone());
	}

	public static String toString(Date date, int style) {
		return toString(date, style, getDefaultTimeZone());
	}

	public static String toString(Date date, int style, TimeZone timeZone) {
		if (date == null)
			throw new IllegalArgumentException("The specified date must not be null.");

		// The ISO style bypasses the cache and gets a colon in its offset; every other style goes
		// through the cached formatter and then through formatTimeZone.
		switch (style) {
			case DATE_FORMAT_ISO8601:
				return toIso8601String(date, timeZone);
		}

		return formatTimeZone(getDateFormat(style, timeZone).format(date), sUtcFormat);
	}

	public static String toString(long date, int style, TimeZone timeZone) {
		// Zero is rejected, so the epoch itself cannot be formatted through the long overloads.
		if (date == 0)
			throw new IllegalArgumentException("The specified time must not be 0.");

		switch (style) {
			case DATE_FORMAT_ISO8601:
				return toIso8601String(date, timeZone);
		}
		return formatTimeZone(getDateFormat(style, timeZone).format(date), sUtcFormat);
	}

	// Only a ParseException falls back; null input and unknown styles still throw
	// IllegalArgumentException. The fallback calendar uses the device's default zone.
	public static Calendar tryParse(String date, int style, Date fallaback) {
		try {
			return parse(date, style);
		} catch (ParseException e) {
			Calendar c = Calendar.getInstance();
			c.setTime(fallaback);
			return c;
		}
	}

	private static SimpleDateFormat createFormat(int style) {
		// Device-locale default date and time formatters, whose patterns are reused to build the
		// combined styles.
		SimpleDateFormat fdt = (SimpleDateFormat) DateFormat.getDateInstance();
		SimpleDateFormat ft = (SimpleDateFormat) DateFormat.getTimeInstance();

		switch (style)
		{
			case DATE_FORMAT_ISO8601:
				return getFormat(DATE_FORMAT_STRING_ISO8601);
			case DATE_STYLE_RFC822:
				return getFormat(DATE_FORMAT_STRING_RFC822);
			case DATE_STYLE_DATETIME:
				return getFormat(fdt.toPattern() + " " + ft.toPattern());
			case DATE_STYLE_DATETIME_NO_YEAR:
				// Strips the year letters together with the non-letter separators after them, and
				// before them unless one is a dot. For example, "MMM d, y" becomes "MMM d" and
				// "dd.MM.yyyy" becomes "dd.MM.".
				return getFormat(fdt.toPattern().replaceAll("[^\\p{Alpha}.]*y+[^\\p{Alpha}]*", "")
					+ " " + ft.toPattern());
			case DATE_STYLE_DATETIME_WITH_TZ:
				// The quoted UTC plus Z yields a suffix like "(UTC+0100)", which formatTimeZone
				// later shortens.
				return getFormat(fdt.toPattern() + " " + ft.toPattern() + " ('UTC'Z)");
			case DATE_STYLE_DATE_ONLY:
				return fdt;
			case DATE_STYLE_DATE_ONLY_WITH_TZ:
				return getFormat(fdt.toPattern() + " ('UTC'Z)");
			case DATE_STYLE_DATE_ONLY_NO_YEAR:
				return getFormat(fdt.toPattern().replaceAll("[^\\p{Alpha}.]*y+[^\\p{Alpha}]*", ""));
			case DATE_STYLE_TIME_ONLY:
				return ft;
			case DATE_STYLE_TIME_ONLY_WITH_TZ:
				return getFormat(ft.toPattern() + " ('UTC'Z)");
            case DATE_STYLE_DATE_TIME_24H:
                return getFormat(DATE_FORMAT_STRING_TIME);
		}

		// Any other value is handed on as a java.text.DateFormat style such as DateFormat.SHORT.
		return (SimpleDateFormat) DateFormat.getDateInstance(style);
	}

	private static String formatTimeZone(String dateTime, String format)
	{
		Matcher utcMatcher = sUtcPattern.matcher(dateTime);
		if(utcMatcher.matches())
		{
			String utcHours = utcMatcher.group(3);
			// Drops one leading zero from the hours and omits zero minutes, so "(UTC+0100)"
			// becomes "(UTC+1)" and "(UTC+0530)" becomes "(UTC+5:30)". Strings without the suffix
			// come back unchanged.
			utcHours = utcHours.length() == 2 && utcHours.startsWith("0") ? utcHours.substring(1) : utcHours;

			String minutes = utcMatcher.group(4);
			minutes = minutes.equals("00") ? "" : ":"+minutes;

			// The {H} and {M} placeholders take the unshortened digits when a format contains
			// them.
			dateTime = format
					.replace("{head}", utcMatcher.group(1))
					.replace("{+}", utcMatcher.group(2))
					.replace("{H}", utcMatcher.group(3))
					.replace("{h}", utcHours)
					.replace("{M}", utcMatcher.group(4))
					.replace("{m}", minutes)
					.replace("{tail}", utcMatcher.group(5));
		}
		return dateTime;
	}

	// Lazily builds and caches one formatter per style; neither the map nor its formatters are
	// synchronized.
	private static SimpleDateFormat getFormat(int style) {
		if (sFormatMap == null) {
			sFormatMap = new SparseArray<SimpleDateFormat>();
		}

		SimpleDateFormat sdf = sFormatMap.get(style);
		if (sdf == null) {
			sdf = createFormat(style);
			sFormatMap.put(style, sdf);
		}

		return sdf;
	}

	private static SimpleDateFormat getFormat(String datePattern) {
		try {
			// An invalid pattern falls back to a medium date-time formatter instead of throwing.
			return new SimpleDateFormat(datePattern, Locale.getDefault());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		}
	}

	// Normalizes the text into the shape that "yyyy-MM-dd'T'HH:mm:ssZ" expects, then parses it
	// with the cached ISO formatter. The returned calendar holds the parsed instant in the
	// device's default zone.
	private static Calendar parseIso8601(String datetime) throws ParseException {
		// Replace all 'Z' -> '+00:00', because 'Z' is
		// no valid time zone identifier.
		datetime = datetime.replace("Z", "+00:00");

		// Drop the milliseconds.
		if (datetime.length() == 29) {
			// A 29-character value of the form yyyy-MM-ddTHH:mm:ss.SSS+01:00 loses the four
			// characters ".SSS" at indexes 19 to 22, leaving 25 characters.
			datetime = datetime.substring(0, 19) + datetime.substring(23);
		}

		// RFC 822 time zone without colon
		if (datetime.length() == 25) {
			// A 25-character value ending in "+01:00" loses the colon at index 22, giving "+0100",
			// which Z can parse. Input ending in "Z" became "+00:00" above and ends up as "+0000".
			datetime = datetime.substring(0, 22) + datetime.substring(23);
		}

		// Get a formatter and parse the date:
		SimpleDateFormat sdf = getFormat(DATE_FORMAT_ISO8601);

		Date dt = sdf.parse(datetime);

		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		return c;
	}

	// The formatter writes an offset like "+0100" at indexes 19 to 23, and inserting a colon at
	// index 22 gives "+01:00"; the formatter uses the default locale.
	private static String toIso8601String(Date date, TimeZone timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING_ISO8601);
		sdf.setTimeZone(timeZone);
		String s =  sdf.format(date);

		// We now need to format the resulting string a bit:
		s = s.substring(0, 22) + ":" + s.substring(22);
		return s;
	}

	private static String toIso8601String(long date, TimeZone timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING_ISO8601);
		sdf.setTimeZone(timeZone);
		String s =  sdf.format(date);

		// We now need to format the resulting string a bit:
		s = s.substring(0, 22) + ":" + s.substring(22);
		return s;
	}
}
