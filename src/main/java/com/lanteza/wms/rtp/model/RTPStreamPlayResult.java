/*
 * Play outcome carrying a range start and stop as doubles plus RTP info text. The start defaults
 * to 0.0, the stop to -1.0, and the info to null until set.
 */
package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	private double rangeStart = 0.0;
	private double rangeStop = -1.0;
	private String rtpInfo = null;

	public RTPStreamPlayResult()
	{
	}

	public double getRangeStart()
	{
		return this.rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return this.rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return this.rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
