/*
 * Accumulates the results of one write pass: counts of audio, video and data packets, a total
 * size, the first and last timecodes recorded, and whether the end was reached. Callers increment
 * or set values during a pass and call reset before reusing the object.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;
	/**
	 * -1 means no timecode has been recorded yet, and setLastTC relies on this value being
	 * negative.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private boolean hitEnd = false;

	public void reset()
	{
		this.audioPackets = 0;
		this.videoPackets = 0;
		this.dataPackets = 0;
		this.totalSize = 0;
		this.firstTC = -1;
		this.lastTC = -1;
		this.hitEnd = false;
	}

	public int getAudioPackets()
	{
		return this.audioPackets;
	}

	public void incAudioPackets()
	{
		this.audioPackets++;
	}

	public int getVideoPackets()
	{
		return this.videoPackets;
	}

	public void incVideoPackets()
	{
		this.videoPackets++;
	}

	public void incDataPackets()
	{
		this.dataPackets++;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getFirstTC()
	{
		return this.firstTC;
	}

	public long getLastTC()
	{
		return this.lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call after construction or reset also records the value as firstTC; e.g.
		// setLastTC(500) then setLastTC(900) leaves first 500 and last 900.
		if (this.firstTC < 0)
			this.firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public boolean isHitEnd()
	{
		return this.hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
