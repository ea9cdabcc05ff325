/*
 * Tests whether an address string names a multicast IP; a leading slash, as InetAddress.toString
 * can produce, is stripped, and any lookup failure yields false.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		String host = address.trim();
		if (host.startsWith("/"))
			host = host.substring(1);
		if (host.length() == 0)
			return false;
		try
		{
			return InetAddress.getByName(host).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
