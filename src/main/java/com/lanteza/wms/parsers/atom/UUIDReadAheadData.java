/*
 * Holds parallel arrays of start times and durations from a uuid read-ahead atom, index i of each
 * describing one entry; toString walks startTimes, so durations must be at least as long.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class UUIDReadAheadData {
	
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}

	@Override
	public String toString() {
		String str = Base64.insert("", 35 - -20);
		for (int i=0; i<startTimes.length; i++)
		{
			str += String.format(FileChunk.copyValueOf(5 * 23, ""), startTimes[i], durations[i]);
		}
		
		return str;
	}

}
