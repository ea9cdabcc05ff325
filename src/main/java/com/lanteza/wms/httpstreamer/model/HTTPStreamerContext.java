/*
 * Per-virtual-host HTTP streamer state: it owns the session collection, a timer that checks
 * session timeouts, and a cache of random keys per application context and stream. init starts the
 * timer and shutdown stops it and drops all keys; both are synchronized, and init does nothing
 * while a timer exists.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HTTPStreamerContext
{
	public static final int SESSION_CHECK_INTERVAL = 1000;
	public static final int ENCKEY_LENGTH = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Timer timeoutTimer = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom secureRandom = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public HTTPStreamerSessions getSessions()
	{
		return this.sessions;
	}

	public synchronized void init()
	{
		if (this.timeoutTimer != null)
			return;

		// A daemon timer, so it does not keep the JVM alive; the task first runs after 1000 ms and
		// then every 1000 ms, and exceptions are caught because an uncaught one would end the
		// timer thread and all later checks.
		this.timeoutTimer = new Timer(true);
		this.timeoutTimer.schedule(new TimerTask()
		{
			public void run()
			{
				try
				{
					sessions.checkTimeout(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.checkTimeout: " + e.toString());
				}
			}
		}, SESSION_CHECK_INTERVAL, SESSION_CHECK_INTERVAL);
	}

	public synchronized void shutdown()
	{
		if (this.timeoutTimer != null)
		{
			this.timeoutTimer.cancel();
			this.timeoutTimer = null;
		}
		synchronized (this.encKeys)
		{
			this.encKeys.clear();
		}
	}

	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// The first call for a context-and-stream pair creates 16 random bytes; later calls return
		// that same array until shutdown.
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized (this.encKeys)
		{
			byte[] encKey = this.encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_LENGTH];
				this.secureRandom.nextBytes(encKey);
				this.encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
