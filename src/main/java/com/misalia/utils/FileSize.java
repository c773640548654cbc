/*
 * Represents a byte count together with the unit used to show it, built from raw bytes by
 * fromByte, from a value and unit by fromSize, or from text such as 1.5 MB by parse, which hands
 * the number and the unit picked by quantifier to fromSize. fromByte keeps moving to the next
 * larger SI or IEC unit, up to GB or GiB, while the value still exceeds one step, and toString
 * renders size and unit with a locale's separators. Format flags are bit masks, so one int selects
 * both the scale and the text layout. Negative or unreadable input yields the shared UNKNOWN
 * instance, whose text getters return null.
 */
package com.misalia.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("UnusedDeclaration")
public class FileSize
{
	/**
	 * Flags are combined with |: COMPACT, VERBOSE and NONE pick the text layout, IEC and SI pick
	 * base 1024 or 1000 scaling, and isFormat counts a flag as set when any of its bits are
	 * shared.
	 */
	public static final int FORMAT_COMPACT=1;
	public static final int FORMAT_VERBOSE=2;
	public static final int FORMAT_NONE=4;
	public static final int FORMAT_IEC=16;
	public static final int FORMAT_SI=32;

	public static final int SI_FACTOR=1000;
	public static final int IEC_FACTOR=1024;

	/**
	 * Sentinel for negative sizes, null units and unparsable text; bytes is -1 and quantifier is
	 * null, so getQuantifier and toString return null for it instead of indexing the array.
	 */
	public static final FileSize UNKNOWN = new FileSize();

	/**
	 * Each unit constant stands for exactly one unit: bytes and factor both equal the unit's byte
	 * count and size is 1.0; BYTE carries FORMAT_IEC yet heads both unit tables.
	 */
	public static final FileSize BYTE = new FileSize(1, FORMAT_IEC, "B", "Byte");
	public static final FileSize KILOBYTE = new FileSize(SI_FACTOR, FORMAT_SI, "kB", "Kilobyte");
	public static final FileSize MEGABYTE = new FileSize(SI_FACTOR*SI_FACTOR, FORMAT_SI, "MB", "Megabyte");
	public static final FileSize GIGABYTE = new FileSize(SI_FACTOR*SI_FACTOR*SI_FACTOR, FORMAT_SI, "GB", "Gigabyte");

	public static final FileSize KIBIBYTE = new FileSize(IEC_FACTOR, FORMAT_IEC, "KiB", "Kibibyte");
	public static final FileSize MEBIBYTE = new FileSize(IEC_FACTOR*IEC_FACTOR, FORMAT_IEC, "MiB", "Mebibyte");
	public static final FileSize GIBIBYTE = new FileSize(IEC_FACTOR*IEC_FACTOR*IEC_FACTOR, FORMAT_IEC, "GiB", "Gibibyte");

	/**
	 * Ordered from smallest to largest, which the scaling constructor relies on when it walks up
	 * the table.
	 */
	public static final FileSize[] SI_UNITS = {BYTE, KILOBYTE, MEGABYTE, GIGABYTE};
	public static final FileSize[] IEC_UNITS = {BYTE, KIBIBYTE, MEBIBYTE, GIBIBYTE};

	/**
	 * Keys are regexes over lowercased unit words; they do not overlap (kb matches only the kilo
	 * pattern, kib only the kibi one), so HashMap iteration order does not change which unit is
	 * found.
	 */
	private static final Map<String, FileSize> UNIT_MAP = new HashMap<String, FileSize>();

	/**
	 * Group 1 takes a signed run of digits, commas and dots, group 2 an optional word after spaces
	 * or tabs; parse uses matches(), so any other trailing text, even a space after the unit,
	 * fails the whole input.
	 */
	private static final String EXPRESSION = "^([+-]?[0-9,.]+)[ \\t]*(\\w*)";
	private static final Pattern PATTERN = Pattern.compile(EXPRESSION);

	static
	{
		UNIT_MAP.put("^b(yte(s)?)?$", BYTE);
		UNIT_MAP.put("^k(ilo)?b(yte(s)?)?$", KILOBYTE);
		UNIT_MAP.put("^m(ega)?b(yte(s)?)?$", MEGABYTE);
		UNIT_MAP.put("^g(iga)?b(yte(s)?)?$", GIGABYTE);

		UNIT_MAP.put("^ki(bi)?b(yte(s)?)?$", KIBIBYTE);
		UNIT_MAP.put("^mi(bi)?b(yte(s)?)?$", MEBIBYTE);
		UNIT_MAP.put("^gi(bi)?b(yte(s)?)?$", GIBIBYTE);
	}

	private final long bytes;
	private final double factor;
	private final double size;
	private final int format;

	private final String[] quantifier;

	private FileSize(final int factor, final int format, final String... quantifier)
	{
		this.bytes = factor;
		this.factor = factor;
		this.size = 1.0;
		this.format = format;

		this.quantifier = quantifier;
	}

	private FileSize(final long bytes, final int format)
	{
		this.bytes = bytes;

		// Any format with the SI bit picks decimal units; everything else, including 0, falls back
		// to IEC.
		final FileSize[] sizes = this.isFormat(format, FileSize.FORMAT_SI) ? SI_UNITS : IEC_UNITS;
		final int factor = this.isFormat(format, FileSize.FORMAT_SI) ? SI_FACTOR : IEC_FACTOR;

		// Example with IEC and 5,000,000 bytes: 5,000,000 B > 1024 gives u=1, 4,882.8 KiB > 1024
		// gives u=2, 4.77 MiB is not, so the loop stops at MiB. The test is strictly greater, so
		// exactly 1024 bytes stays 1024 B, and the top unit is never tested, so larger values end
		// in GiB.
		int u = 0;

		// pick the largest unit in which the value still exceeds one factor step
		for (int i=0; i<sizes.length-1; i++)
		{
			if (sizes[i].toSize(bytes) > factor)
				u = i+1;
			else
				break;
		}

		this.factor = sizes[u].factor;
		this.size = sizes[u].toSize(bytes);
		this.format = format;

		this.quantifier = sizes[u].quantifier;
	}

	private FileSize(final double value, final FileSize unit)
	{
		// Bytes are rounded from value times the unit's factor, e.g. 1.5 with MEGABYTE gives
		// 1,500,000; size keeps the given value without rescaling.
		this.bytes = Math.round(unit.factor * value);
		this.factor = unit.factor;
		this.size = value;
		this.format = unit.format;

		this.quantifier = unit.quantifier;
	}

	private FileSize()
	{
		this.bytes = -1;
		this.factor = 1.0;
		this.size = -1.0;
		this.format = FileSize.FORMAT_IEC;

		this.quantifier = null;
	}

	public long toByte(double value)
	{
		return Math.round(value * this.factor);
	}

	public double toSize(final long value)
	{
		return value / this.factor;
	}

	public long getBytes()
	{
		return this.bytes;
	}

	public double getFactor()
	{
		return this.factor;
	}

	public String getQuantifier(int format)
	{
		if (this.bytes < 0)
			return null;

		// Only the layout bits count: COMPACT gives the short symbol, VERBOSE the long name, and
		// both or neither give the short symbol.
		switch(format & (FORMAT_COMPACT | FORMAT_VERBOSE))
		{
			case FORMAT_COMPACT:
				return this.quantifier[0];
			case FORMAT_VERBOSE:
				return this.quantifier[1];
			default:
				return this.quantifier[0];
		}
	}

	public String getQuantifier()
	{
		return this.getQuantifier(FORMAT_COMPACT);
	}

	public double getSize()
	{
		return this.size;
	}

	public String toString(final int format, final Locale locale)
	{
		if (this.bytes < 0)
			return null;

		final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		// Grouping plus at most two fraction digits with the locale's separators, so 4.768 shows
		// as 4.77 in a US locale.
		final DecimalFormat formatter = new DecimalFormat("#,##0.##", symbols);

		// NONE wins over VERBOSE when both are set; the verbose form keeps the short symbol and
		// appends the exact byte count, e.g. 4.77 MiB (5,000,000 Byte).
		if (this.isFormat(format, FORMAT_NONE))
			return String.format("%s", formatter.format(this.size));
		else if (this.isFormat(format, FORMAT_VERBOSE))
			return String.format("%s %s (%s Byte)", formatter.format(this.size), this.quantifier[0], formatter.format(this.bytes));
		else
			return String.format("%s %s", formatter.format(this.size), this.quantifier[0]);
	}

	public String toString(final int format)
	{
		return this.toString(format, Locale.getDefault());
	}

	@Override
	public String toString()
	{
		return this.toString(FORMAT_COMPACT | FORMAT_IEC, Locale.getDefault());
	}

	@Override
	public int hashCode()
	{
		// Matches equals, which compares byte counts only, so 1 kB and 1000 B are equal whatever
		// their unit or format.
		return (int)this.bytes;
	}

	public boolean equals(FileSize other)
	{
		if (other == null)
			return false;

		return (other.bytes == this.bytes);
	}

	@Override
	public boolean equals(Object object)
	{
		if (object == this)
			return true;

		// Any other type goes to Object.equals, which is identity and so false here, because the
		// identical case already returned.
		if (object instanceof FileSize)
			return this.equals((FileSize)object);

		return super.equals(object);
	}

	public static FileSize fromByte(final long bytes, final int format)
	{
		if (bytes < 0)
			return UNKNOWN;
		else
			return new FileSize(bytes, format);
	}

	public static FileSize fromByte(final long bytes)
	{
		return FileSize.fromByte(bytes, FORMAT_IEC);
	}

	public static FileSize fromSize(final double value, final FileSize unit)
	{
		if (value < 0)
			return UNKNOWN;

		if (unit == null)
			return UNKNOWN;
		else
			return new FileSize(value, unit);
	}

	public static String toString(final long bytes, final int format, final Locale locale)
	{
		if (bytes < 0)
			return null;

		return new FileSize(bytes, format).toString(format, locale);
	}

	public static String toString(final long bytes, final int format)
	{
		return FileSize.toString(bytes, format, Locale.getDefault());
	}

	public static String toString(final long bytes)
	{
		return FileSize.toString(bytes, FORMAT_COMPACT | FORMAT_IEC, Locale.getDefault());
	}

	public static FileSize quantifier(final String string, final FileSize defaultUnit)
	{
		if (!Utils.isNullOrEmpty(string))
		{
			final String match = string.toLowerCase(Locale.US);

			for (final String what : UNIT_MAP.keySet())
			{
				if (Pattern.matches(what, match))
					return UNIT_MAP.get(what);
			}
		}

		return (defaultUnit == null) ? BYTE : defaultUnit;
	}

	public static FileSize parse(final String string, final FileSize defaultUnit)
	{
		final Matcher matcher = PATTERN.matcher(string);

		if (!matcher.matches())
			return UNKNOWN;

		try
		{
			// A leading plus is stripped before the default locale's NumberFormat parses, so only
			// digits and separators remain; separators follow that locale, so 1,5 is 1.5 in German
			// but 15 in US. A minus survives, and fromSize maps the negative value to UNKNOWN.
			// Example: 1.5 MB in US gives 1,500,000 bytes with SI format.
			return FileSize.fromSize(NumberFormat.getInstance(Locale.getDefault()).parse(matcher.group(1).replaceFirst("^\\+", "")).doubleValue(), FileSize.quantifier(matcher.group(2), defaultUnit));
		}
		catch (ParseException e)
		{
			return UNKNOWN;
		}
	}

	public static FileSize parse(final String string)
	{
		return FileSize.parse(string, BYTE);
	}

	public static long toByte(final String string, final FileSize defaultUnit)
	{
		// Yields -1 when the text cannot be parsed, since UNKNOWN holds -1 bytes.
		return FileSize.parse(string, defaultUnit).bytes;
	}

	public static long toByte(final String string)
	{
		return FileSize.parse(string, BYTE).bytes;
	}

	private boolean isFormat(final int target, final int expected)
	{
		return ((target & expected) != 0);
	}
}
