/*
 * Passes each idle notification on to the session's stream by calling its idle method with two
 * null arguments, and does nothing when the session has no stream.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession session = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession session)
	{
		this.session = session;
	}

	public void onIdle(long elapsed)
	{
		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
