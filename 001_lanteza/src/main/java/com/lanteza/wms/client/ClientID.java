package com.lanteza.wms.client;

import java.util.TreeSet;

/**
 * Hands out client ids counting up from a start value; released ids are used again first.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

}
