package lib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Regular expression and flag helpers shared by the G-code classes
 */

public class Util {

	/**
	 * @return groups 0..n of a match of the whole string, or an empty array when it does not match
	 */
	public static String[] getMatches(String s, String regex)
	{
		return groups(Pattern.compile(regex).matcher(s));
	}

	/**
	 * Same as getMatches, ignoring case.
	 */
	public static String[] getMatchesIgnoreCase(String s, String regex)
	{
		return groups(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s));
	}

	static String[] groups(Matcher m)
	{
		// matches() needs the whole string to fit, not just a part of it.
		if (!m.matches())
			return new String[0];
		// Group 0 is the full match, so a pattern with two groups gives three entries, and an
		// optional group that did not match is null.
		String[] result = new String[m.groupCount() + 1];
		for (int i = 0; i < result.length; i++)
			result[i] = m.group(i);
		return result;
	}

	/**
	 * @return true when the whole string matches
	 */
	public static boolean isMatch(String s, String regex)
	{
		return Pattern.matches(regex, s);
	}

	/**
	 * @return true for any non-zero value
	 */
	public static boolean toBool(long value)
	{
		return value != 0;
	}
}
