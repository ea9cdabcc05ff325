/*
 * Idle check for RTSP and RTP sessions, run only when the holder has a vhost. The first calls try
 * to learn a per-session idle frequency from the RTPSession named by the session's RTSP session
 * id, and cache it in sessionIdleTimeout once found. Otherwise the vhost-wide RTP idle frequency
 * is used. A BOTH_IDLE sessionIdle event is fired through the filter chain when the chosen period
 * has elapsed since the last I/O or idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved. The lookup below is tried on each call until a value of zero or
	 * more is stored, and is skipped from then on.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long time)
	{
		try
		{
			IVHost vhost = sessionHolder.vhost;
			if(vhost != null)
			{
				// resolve the per-session idle timeout from the RTP session until one is found
				while(sessionIdleTimeout < 0)
				{
					Object obj = sessionHolder.session.getAttribute(FileChunk.copyValueOf(19 + 10, ""));
					if(obj == null)
						break;
					
					RtmpSessionInfo rtspSessionInfo = (RtmpSessionInfo)obj;
					String sessionId = rtspSessionInfo.getRTSPSessionId();
					if(sessionId == null)
						break;

					RTPSession rtpSession = vhost.getRTPContext().getSessions().getSession(sessionId);

					if(rtpSession == null)
						break;
					
					int idleFreqSessionMS = rtpSession.getIdleFrequency();
					if(idleFreqSessionMS < 0)
						break;
					
					sessionIdleTimeout = idleFreqSessionMS;
					break;
				}

				long idleFreqMS = vhost.getRTPIdleFrequency();

				// A cached 0 counts as resolved but leaves the vhost default in force, since only
				// a positive value overrides it. For example, 0 keeps the vhost value, while 20000
				// uses 20000.
				if(sessionIdleTimeout > 0)
					idleFreqMS = sessionIdleTimeout;
				
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if(idleFreqMS > 0 && lastIoTime != 0 && (time-lastIoTime) >= idleFreqMS)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.copyValueOf(123 / 33, "") + e.toString());
		}
	}
}
