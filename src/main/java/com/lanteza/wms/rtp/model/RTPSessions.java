/*
 * Registry of the virtual host's RTP sessions keyed by session id, with ids drawn from and
 * returned to the server-wide client id generator. addSession binds the session to this host
 * before storing it. removeSession releases the id only when an entry was actually removed, and
 * getSessionList returns a snapshot copy. The notify methods forward creation and destruction to
 * the application's module functions, logging any exception instead of passing it on.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	/**
	 * Ids that are not integers, or are negative, are ignored; the parse exception is swallowed.
	 */
	public void releaseSessionId(String sessionId)
	{
		try
		{
			int intId = Integer.parseInt(sessionId);
			if (intId >= 0)
				Server.getInstance().getClientIdGenerator().releaseId(intId);
		}
		catch (Exception e)
		{
		}
	}

	public RTPSession addSession(RTPSession session)
	{
		synchronized (this.sessions)
		{
			session.setVHost(this.vhost);
			// A second session with the same id replaces the first in the map.
			this.sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public RTPSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized (this.sessions)
		{
			return this.sessions.get(sessionId);
		}
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (this.sessions)
		{
			session = this.sessions.remove(sessionId);
		}
		if (session != null)
			releaseSessionId(sessionId);
		return session;
	}

	public List<RTPSession> getSessionList()
	{
		synchronized (this.sessions)
		{
			// The copy lets callers iterate and remove sessions without holding the map lock.
			return new ArrayList<RTPSession>(this.sessions.values());
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error("RTPSessions.notifySessionCreate: " + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error("RTPSessions.notifySessionDestroy: " + e.toString());
		}
	}
}
