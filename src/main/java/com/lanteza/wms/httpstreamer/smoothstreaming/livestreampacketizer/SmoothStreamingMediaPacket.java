/*
 * Carries one media sample for the packetizer: a type, a timecode, a CTTS offset, a frame type,
 * and the payload held as an RTPPacketFragmentList.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int CTTS = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list, but setFragmentList may store null.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return CTTS;
	}

	public void setCTTS(int CTTS)
	{
		this.CTTS = CTTS;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	/**
	 * Returns 0 when the fragment list is null; otherwise it returns whatever the list's size()
	 * reports.
	 */
	public int getSize()
	{
		return fragmentList == null ? 0 : fragmentList.size();
	}
}
