/*
 * System-level helpers: the default locale and time zones captured at class load, ${name}
 * substitution, conversion of epoch milliseconds to 64-bit NTP time, and one-time registration of
 * a BouncyCastle provider through reflection.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static boolean bouncyCastleAdded = false;

	/**
	 * Each ${name} is looked up in map, then in system properties, then in the environment;
	 * unresolved tokens stay verbatim, and an unclosed ${ ends the scan with the rest copied as
	 * is. With map {dir=/u}, "${dir}/${x" becomes "/u/${x".
	 */
	public static String expandEnvironmentVariables(String str, Map<?, ?> map)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder ret = new StringBuilder(str.length());
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			if (start < 0)
				break;
			int end = str.indexOf('}', start + 2);
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			String value = null;
			if (map != null)
			{
				Object obj = map.get(name);
				if (obj != null)
					value = obj.toString();
			}
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			ret.append(str, pos, start);
			ret.append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		ret.append(str.substring(pos));
		return ret.toString();
	}

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	public static long toNTPTime(long timeMillis)
	{
		// The high 32 bits are the seconds moved onto the NTP epoch and the low 32 bits the
		// fraction of a second, so 500 ms gives a fraction of 0x80000000.
		long seconds = timeMillis / 1000 + NTP_EPOCH_OFFSET;
		long fraction = ((timeMillis % 1000) << 32) / 1000;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	public static synchronized void addBouncyCastleSecurityProvider()
	{
		if (bouncyCastleAdded)
			return;
		// The flag is set before trying, so a failed load is not retried.
		bouncyCastleAdded = true;
		try
		{
			Class<?> providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Provider provider = (Provider)providerClass.getDeclaredConstructor().newInstance();
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Throwable e)
		{
		}
	}
}
