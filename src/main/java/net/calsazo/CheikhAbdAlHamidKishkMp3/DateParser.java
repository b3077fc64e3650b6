/*
 * Turns feed date strings into a Date by trying a fixed list of SimpleDateFormat patterns in the
 * US locale. It returns the first result that consumes the whole trimmed text, or null.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in podcast feeds (RFC 822, as in an RSS pubDate) and plain years, as
 * given in a track's year field.
 */
public final class DateParser
{
	/**
	 * Tried in order; each must use the whole (trimmed) text. In parsing, Z also takes zone
	 * names such as GMT, so no z twin is needed.
	 */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy",
		"d MMM yyyy",
		"yyyy-MM-dd",
		"yyyy"
	};

	private DateParser()
	{
	}

	/**
	 * @param text an RFC 822 date such as "Tue, 01 Dec 2026 10:00:00 +0000", or a year such as
	 *             "1998"
	 * @return the date, or null when the text is null or has none of the known forms
	 */
	public static Date parse(String text)
	{
		if (text == null)
		{
			return null;
		}
		String s = text.trim();
		if (s.length() == 0)
		{
			return null;
		}
		for (String pattern : PATTERNS)
		{
			// A new format is built for each attempt, so concurrent callers share no parser state;
			// the US locale keeps day and month names in English.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// A parse that stops early is rejected: "1998 live" parses as 1998 with "yyyy", but
			// the position ends at 4, not 9, so the result is null.
			if (date != null && position.getIndex() == s.length())
			{
				return date;
			}
		}
		return null;
	}
}
