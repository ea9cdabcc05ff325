/*
 * A mutable holder for one edit-list entry, with public fields and matching accessors for track
 * duration, media time and media rate.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration()
	{
		return trackDuration;
	}
	
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	/**
	 * Joins the three values with fixed label strings, in the order duration, media time, rate.
	 */
	public String toString()
	{
		return Base64.insert("", 33 * 47) + trackDuration + FileChunk.copyValueOf(46 + 122, "") + mediaTime + FileChunk.copyValueOf(473 / 73, "") + mediaRate + "";
	}
	
	public int getMediaTime()
	{
		return mediaTime;
	}
	
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}
	
	public double getMediaRate()
	{
		return mediaRate;
	}
	
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
