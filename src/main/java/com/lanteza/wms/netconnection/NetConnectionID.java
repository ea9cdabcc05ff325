/*
 * Hands out sequential int ids from a given start, under a lock, wrapping the counter back to 1
 * before it reaches Integer.MAX_VALUE.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int incNetConnectionID()
	{
		int ret = this.nextId;
		this.nextId++;
		if (this.nextId == Integer.MAX_VALUE)
			this.nextId = 1;
		return ret;
	}
}
