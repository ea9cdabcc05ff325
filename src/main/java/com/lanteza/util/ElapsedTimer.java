/*
 * Measures wall-clock time since construction through System.currentTimeMillis. It reports that
 * time in milliseconds, in seconds, or as a days plus h:mm:ss string, and formats the start time
 * as medium date-time text.
 */
package com.lanteza.util;

import java.text.DateFormat;
import java.util.Date;

public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - this.startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		// Drops the sub-second part, then splits; e.g. 90061 s gives 1 day 1:01:01, with hours
		// wrapping at 24 because days are shown separately.
		long seconds = getTime() / 1000;
		long days = seconds / 86400;
		long hours = (seconds / 3600) % 24;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		StringBuilder ret = new StringBuilder();
		if (days > 0)
			ret.append(days).append(days == 1 ? " day " : " days ");
		ret.append(hours).append(':');
		if (minutes < 10)
			ret.append('0');
		ret.append(minutes).append(':');
		if (seconds < 10)
			ret.append('0');
		ret.append(seconds);
		return ret.toString();
	}

	public String getDateString()
	{
		// Locale and zone come from SystemUtils defaults, so the text follows those settings.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, SystemUtils.defaultLocale);
		format.setTimeZone(SystemUtils.defaultTimeZone);
		return format.format(new Date(this.startTime));
	}
}
