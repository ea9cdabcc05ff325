/*
 * Pairs an RTP session with SDP text for a pushed publish. The SDP can be set but is not read back
 * here.
 */
package com.lanteza.wms.rtp.model;

public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPPushPublishSession()
	{
	}

	public RTPSession getRTPSession()
	{
		return this.rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
