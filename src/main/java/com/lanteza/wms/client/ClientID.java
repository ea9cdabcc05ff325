/*
 * Stores the starting value of an id counter, which is given at construction.
 */
package com.lanteza.wms.client;

import java.util.TreeSet;

public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

}
