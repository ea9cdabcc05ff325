package com.lanteza.wms.netconnection;

/**
 * Numbers the outgoing RTMP connections (NetConnection) of a VHost.
 */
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
