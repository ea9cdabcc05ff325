/*
 * Per-vhost registry of network sessions, keyed by the session object, each paired with a
 * VHostSessionHolder. addSession creates the holder, notifySessionOpen later picks a
 * protocol-specific idle checker and registers it with the vhost's idle workers, and removeSession
 * unregisters it, so the three are expected in that order. Every method that changes or copies the
 * map synchronizes on this object. The statistics methods copy the key set under that lock and
 * then query each session outside it, so their results are a snapshot that may miss sessions added
 * or removed meanwhile.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The argument must be a BaseIoSession or the cast throws before anything is stored. Adding
	 * the same session again replaces its holder without unregistering any idle checker the old
	 * holder had.
	 */
	public synchronized void addSession(Object _session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession)_session;
		sessionHolder.vhost = vhost;
		
		sessionHolders.put(_session, sessionHolder);
	}

	public synchronized void removeSession(Object _session)
	{
		// The idle checker is unregistered only if notifySessionOpen attached one. Removing an
		// unknown session does nothing.
		VHostSessionHolder sessionHolder = sessionHolders.remove(_session);
		if(sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		
	}

	public synchronized void notifySessionOpen(Object _session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(_session);
		// Sessions not added first, and sessions already opened with a checker, are ignored, so a
		// second open call cannot register a second checker.
		if(sessionHolder == null || sessionHolder.idleNotify != null)
			return;

		IIdleNotify idleNotify = null;
		// Protocol codes not listed leave idleNotify null. The client and protocol are still
		// recorded, but no idle checking is registered.
		switch(protocol)
		{
			case 1:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
		}
		
		// These fields are set under the holder's own lock as well as the map's.
		synchronized(sessionHolder)
		{
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleNotify;
		}
		
		// Registration comes after the holder is filled in, so the checker's first call finds the
		// client and protocol already set.
		if(idleNotify != null)
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long max = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				// Keys are cast to IoSession here, and each value is that session's count of
				// queued write bytes.
				int b = session.getScheduledWriteBytes();
				if(b > max)
					max = b;
			}
		}
		return max;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		// This follows the same maximum as getScheduledWriteMaxSessionBytes but returns the client
		// id from the winning session's RtmpSessionInfo. It returns 0 if no session has queued
		// bytes or the winner has no info. Ties keep the first session in iteration order:
		// sessions with 500, 800 and 800 bytes yield the id of the first 800.
		int id = 0;
		long max = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				int b = session.getScheduledWriteBytes();
				if(b > max)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 55 * 45));
					if(info != null)
						id = info.getClientId();
					else
						id = 0;
	
					max = b;
				}
			}
		}
		return id;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long max = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				long b = session.getScheduledWriteBytes();
				if(b > max)
					max = b;
			}
		}
		return max;
	}

	public long getScheduledWriteSessions()
	{
		// Counts sessions with at least one queued write request, not the requests themselves.
		long scheduledWriteSessions = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				if(session.getScheduledWriteRequests() > 0)
					scheduledWriteSessions++;
			}
		}
		return scheduledWriteSessions;				
	}

	public long getScheduledWriteRequests()
	{
		long tot = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				tot += session.getScheduledWriteRequests();
			}
		}
		return tot;
	}

	public long getScheduledWriteBytes()
	{
		long tot = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				tot += session.getScheduledWriteBytes();
			}
		}
		return tot;
	}

	public long getWaitingReadBytes()
	{
		long tot = 0;
		List sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : (List<IoSession>)sessions)
			{
				tot += session.getScheduledWriteBytes();
			}
		}
		return tot;
	}
}
