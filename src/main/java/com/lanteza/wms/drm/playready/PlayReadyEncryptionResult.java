/*
 * Collects the per-sample output of PlayReady encryption: an IV and an optional list of
 * clear/encrypted byte-count pairs. getBytes serializes them into a caller-supplied buffer.
 * getSize gives the exact number of bytes getBytes writes, so the buffer can be sized from it
 * first.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class PlayReadyEncryptionResult
{
	private int[][] segments 				= null;
	private int segmentCount				= 0;
	
	private byte[] iv						= null;
	private RTPPacketFragmentList fragments	= new RTPPacketFragmentList();

	public boolean isSubSampleInfo()			{ return (segmentCount > 0); }

	public int getSize()
	{
		// Example: an 8-byte IV and three segments take 8 + 2 + 3*6 = 28 bytes. With no segments
		// only the IV is counted.
		return (iv==null?0:iv.length) + (segmentCount > 0 ? (2 + (segmentCount*6)) : 0);
	}

	public void getBytes(byte[] data, int offset)
	{
		int pos = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, data, offset + pos, iv.length);
			pos += iv.length;
		}
		if (segmentCount > 0)
		{
			// After the IV comes a 2-byte segment count, then for each segment 2 bytes of clear
			// length and 4 bytes of encrypted length.
			BufferUtils.intToByteArray(segmentCount,data, offset + pos, 2);
			pos += 2;
			for(int i=0; i < segmentCount; i++)
			{
				BufferUtils.intToByteArray(segments[i][0], data, offset + pos, 2);
				pos += 2;
				
				BufferUtils.intToByteArray(segments[i][1], data, offset + pos, 4);
				pos += 4;
			}
		}
	}
	
	public void addSegment(int clear, int encrypted)
	{
		if (segments == null)
			segments = new int[12][];
			
		boolean newEntry = true;
		// A trailing entry with no encrypted bytes absorbs the next call. For example, (5,0)
		// followed by addSegment(3,10) gives the single entry (8,10).
		if (segmentCount > 0 && segments[segmentCount-1][1] == 0)
		{
			segments[segmentCount-1][0] += clear;
			segments[segmentCount-1][1] += encrypted;
			newEntry = false;
		}
		
		if (newEntry)
		{
			// Capacity starts at 12 entries and doubles when full.
			if (segmentCount == segments.length)
				segments = java.util.Arrays.copyOf(segments, segmentCount * 2);
			segments[segmentCount] = new int[2];
			segments[segmentCount][0] = clear;
			segments[segmentCount][1] = encrypted;
			segmentCount++;
		}
	}
	
	public int getSegmentTotal()
	{
		int result = 0;
		for(int i = 0; i < segmentCount; i++)
		{
			result += segments[i][0];
			result += segments[i][1];
		}
		
		return result;
	}

	public RTPPacketFragmentList getFragments()	{ return fragments; }
	public byte[] getIv()						{ return iv; }
	public void setIv(byte[] iv)				{ this.iv = iv; }
}
