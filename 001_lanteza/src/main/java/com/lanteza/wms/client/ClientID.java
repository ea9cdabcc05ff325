package com.lanteza.wms.client;

import java.util.TreeSet;

/**
 * Hands out client ids counting up from a start value; released ids are used again first.
 */
public class ClientID
{
	private int nextId = 0;
	private TreeSet<Integer> released = new TreeSet<Integer>();

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int getNextId()
	{
		if (!this.released.isEmpty())
			return this.released.pollFirst().intValue();
		return this.nextId++;
	}

	public synchronized void releaseId(int id)
	{
		if (id < this.nextId)
			this.released.add(Integer.valueOf(id));
	}
}
