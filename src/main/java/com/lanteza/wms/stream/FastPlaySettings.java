/*
 * Holds a fast-play rate plus the start timecode and offset it applies from;
 * PlaylistCursor.calcTCAdj reads these values to compress timecodes.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	/**
	 * This class has no setter for this rate divisor, so it stays at 1.0 and calcTCAdj leaves
	 * timecodes unchanged.
	 */
	private double multiplier = 1.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return this.multiplier;
	}

	public int getDirection()
	{
		return this.direction;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return this.startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	@Override
	public String toString()
	{
		return "{multiplier: " + this.multiplier + ", direction: " + this.direction + ", startTC: " + this.startTC + "}";
	}
}
