/*
 * Denies every request it sees. Over RTSP it adds a 403 reply that copies the request's CSeq and
 * session ID; over HTTP it sets status 403. Both methods return false. The init methods only store
 * the configuration item.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateBlock implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Stored by both init methods but never read.
	 */
	@SuppressWarnings("unused")
	AuthenticationItem authenticationItem = null;

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
	}
	
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
	}
	
	/**
	 * Always denies, whatever the request holds, and queues a 403 reply in the response list.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		boolean isAuthorized = false;

		RTPRequestStatus respStatus = new RTPRequestStatus();
		RTSPStatics.setStatus(respStatus, 403);

		RTSPResponseMessage resp = new RTSPResponseMessage();
		resp.setResponseCode(respStatus.getResponseCode());
		resp.setResponseMessage(respStatus.getResponseMessage());
		resp.setCSeq(req.getCSeq());
		resp.setSession(rtpSession.getSessionId());
		res.addMessage(resp);

		return isAuthorized; 
	}
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// No challenge header is set, so the client is not asked to retry with credentials.
		resp.setResponseCode(403);
		return false;
	}
}
