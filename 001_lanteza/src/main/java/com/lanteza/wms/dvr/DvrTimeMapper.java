package com.lanteza.wms.dvr;

/**
 * Maps the timecodes of incoming packets onto the continuous DVR time line. A
 * mapping pins one packet timecode to one point of DVR time; later packets are
 * placed by their distance from that packet.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long initialDvrTime)
	{
		this.dvrTime = initialDvrTime;
	}

	/**
	 * Pin the given packet timecode to the given DVR time.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Drop the current mapping; the next packet mapped starts at the given DVR time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	/**
	 * @return the DVR time of the current mapping
	 */
	public synchronized long getDvrTime()
	{
		return this.dvrTime;
	}

	/**
	 * @return the packet timecode of the current mapping (-1 when none is set)
	 */
	public synchronized long getPacketTime()
	{
		return this.packetTime;
	}

	/**
	 * @return the DVR time of a packet timecode, or a negative value when the
	 *         packet lies before the mapped one
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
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
