/*
 * Formats values for debug output. Bytes become lowercase hex, either spaced in rows of 16 or run
 * together. A millisecond count becomes an h:mm:ss.mmm duration, a timestamp becomes ISO-style UTC
 * text, and a throwable's stack trace becomes a string.
 */
package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String formatBytes(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";
		// Capacity estimate: three chars per byte plus the newlines.
		StringBuilder ret = new StringBuilder(len * 3 + len / 16 + 1);
		for (int i = 0; i < len; i++)
		{
			int v = data[offset + i] & 0xff;
			ret.append(HEX[v >> 4]);
			ret.append(HEX[v & 0x0f]);
			// A newline follows every 16th byte and the last one, a space the others, so every row
			// ends in a newline.
			if ((i % 16) == 15 || i == len - 1)
				ret.append('\n');
			else
				ret.append(' ');
		}
		return ret.toString();
	}

	public static String formatBytes(byte[] data)
	{
		return data == null ? "null" : formatBytes(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
		{
			int v = data[offset + i] & 0xff;
			ret.append(HEX[v >> 4]);
			ret.append(HEX[v & 0x0f]);
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		return data == null ? "null" : formatBytesShort(data, 0, data.length);
	}

	public static String formatMilliseconds(long millis)
	{
		StringBuilder ret = new StringBuilder();
		// Negative durations get a leading '-', and the rest is formatted from the absolute value.
		if (millis < 0)
		{
			ret.append('-');
			millis = -millis;
		}
		// Hours do not wrap at 24, e.g. 90061001 ms prints 25:01:01.001.
		long hours = millis / 3600000;
		long minutes = (millis / 60000) % 60;
		long seconds = (millis / 1000) % 60;
		long ms = millis % 1000;
		ret.append(hours).append(':');
		if (minutes < 10)
			ret.append('0');
		ret.append(minutes).append(':');
		if (seconds < 10)
			ret.append('0');
		ret.append(seconds).append('.');
		// Pads milliseconds to three digits, e.g. 7 becomes 007.
		if (ms < 100)
			ret.append('0');
		if (ms < 10)
			ret.append('0');
		ret.append(ms);
		return ret.toString();
	}

	public static String formatUtcTime(long timeMillis)
	{
		// Builds a fresh formatter on each call; the Z is a literal, so the zone is set from
		// SystemUtils.gmtTimeZone to make the fields match it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", SystemUtils.defaultLocale);
		format.setTimeZone(SystemUtils.gmtTimeZone);
		return format.format(new Date(timeMillis));
	}

	public static String stackTraceToString(Throwable e)
	{
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		// Flushing moves buffered text from the PrintWriter into the StringWriter before it is
		// read.
		printWriter.flush();
		return writer.toString();
	}
}
