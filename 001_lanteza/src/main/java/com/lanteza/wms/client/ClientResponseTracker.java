package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the writes of one response to a client: bytes queued, bytes not yet written, packets pending,
 * when sending started and completed, and what the players attached to it (info by key).
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<Object, Object> info = new HashMap<Object, Object>();

	public ClientResponseTracker()
	{
	}

	public long incTotalSize(int size)
	{
		this.totalSize += size;
		this.remaining += size;
		return this.remaining;
	}

	public void decRemaingSize(long size)
	{
		this.remaining -= size;
	}

	public long getRemaining()
	{
		return this.remaining;
	}

	public long getSize()
	{
		return this.totalSize;
	}

	public long getSent()
	{
		return this.totalSize - this.remaining;
	}

	public void incPacketCount()
	{
		this.packetCount++;
	}

	public void decPacketCount()
	{
		this.packetCount--;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}

	public long getSendTime()
	{
		return this.sendTime;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public long getCompleteTime()
	{
		return this.completeTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public void putInfo(Object key, Object value)
	{
		this.info.put(key, value);
	}

	public Object getInfo(Object key)
	{
		return this.info.get(key);
	}
}
