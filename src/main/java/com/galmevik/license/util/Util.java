package com.galmevik.license.util;

import java.util.Date;

/**
 * Helpers shared by the license classes.
 */
public class Util
{

	private static final long cMillisPerHour = 3600000L;

	/**
	 * Whole hours from one date to another, negative when the second is earlier.
	 */
	public static long elapsedHours(Date from, Date to)
	{
		return (to.getTime() - from.getTime()) / cMillisPerHour;
	}

}
