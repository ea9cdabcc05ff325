/*
 * Callback set for RTSP methods, with one method per request type from DESCRIBE through TEARDOWN.
 * Each receives the RTP session the request belongs to, the parsed request, and the response
 * collection the implementer fills in. The interface itself carries no state and sets no call
 * order.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onAnnounce(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onGetParameter(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onSetParameter(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onOptions(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onPause(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onPlay(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onRecord(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onRedirect(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onSetup(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	public void onTeardown(RTPSession rtspSession, RTSPRequestMessage request, RTSPResponseMessages responses);
}
