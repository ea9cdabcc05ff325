/*
 * Maps packet timecodes onto the DVR timeline by adding each packet's offset from an anchor packet
 * time to an anchor DVR time, with every method synchronized.
 */
package com.lanteza.wms.dvr;

public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no anchor packet yet, so the next getDvrTime(long) call adopts its argument as the
	 * anchor.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long initialDvrTime)
	{
		this.dvrTime = initialDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return this.dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return this.packetTime;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		// Example: with dvrTime 5000, a first packet at 120000 becomes the anchor and maps to
		// 5000, and a later packet at 121500 maps to 6500.
		if (this.packetTime < 0)
			this.packetTime = packetTimecode;
		return this.dvrTime + (packetTimecode - this.packetTime);
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + this.dvrTime + " packetTime:" + this.packetTime + "}";
	}
}
