/*
 * Counts bytes and packets for one response. incTotalSize grows both the total and the remaining
 * count and returns the new remaining, while decRemaingSize shrinks only the remaining. For
 * example, adding 1000 and 500 and then removing 800 leaves a total of 1500 and a remaining of
 * 700.
 */
package com.lanteza.wms.rtp.model;

public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public RTPResponseTracker()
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

	public long getTotalSize()
	{
		return this.totalSize;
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

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
