/*
 * Registry of authentication items by name, with every access synchronized on the list.
 */
package com.lanteza.wms.authentication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationList
{
	/**
	 * LinkedHashMap keeps insertion order. A put with an existing name replaces the item but keeps
	 * its original position.
	 */
	private Map<String, AuthenticationItem> authenticationItems = new LinkedHashMap<String, AuthenticationItem>();

	public AuthenticationList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return this.authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		this.authenticationItems.put(name, authenticationItem);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return name == null ? null : this.authenticationItems.get(name);
	}

}
