/*
 * Value holder for describe data: the SDP text, a type id, a timescale and a channel count. These
 * default to 96, 90000 and 1 until set, and the SDP text starts null.
 */
package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = 96;
	private int timescale = 90000;
	private int channels = 1;

	public RTPDescribeInfo()
	{
	}

	public String getSDPStr()
	{
		return this.sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return this.timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return this.channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
