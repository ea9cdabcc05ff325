/*
 * Holds the start time and duration from a uuid duration atom; the constructor takes duration
 * first, the reverse of the payload and toString order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData {
	
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.copyValueOf(25 * 15, ""), startTime, duration);
	}
	
	
}
