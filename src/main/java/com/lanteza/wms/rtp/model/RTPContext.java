/*
 * Holds per-virtual-host RTP state: the session registry, tunneling sessions keyed by id, streams
 * parked in a time-stamped cache, and the set of claimed socket addresses. Each map is guarded by
 * synchronizing on the map itself, and stream and tunnel shutdowns run only after their entries
 * are removed and the lock is released. shutdownRTPSession is the single teardown path for
 * sessions, used by shutdown and by the periodic doWatchdog, which also expires cached streams
 * older than CACHED_STREAM_TIMEOUT. Packetizer class names come from the application's RTP
 * properties, with built-in defaults per codec id.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPContext
{
	public static final String PROP_AUDIOPACKETIZER = "rtpAudioPacketizer";
	public static final String PROP_VIDEOPACKETIZER = "rtpVideoPacketizer";
	public static final String PROP_STREAMPACKETIZER = "rtpStreamPacketizer";
	/**
	 * Milliseconds a cached stream may sit unclaimed before doWatchdog shuts it down.
	 */
	public static final long CACHED_STREAM_TIMEOUT = 60000;

	/**
	 * Cache entry pairing a stream with the millisecond time it was cached, which doWatchdog
	 * compares against CACHED_STREAM_TIMEOUT.
	 */
	class CachedStream
	{
		RTPStream rtpStream = null;
		long time = 0;
	}

	private IVHost vhost = null;
	/**
	 * Shared monitor handed out by getLock; nothing in this class synchronizes on it.
	 */
	private Object lock = new Object();
	private RTPSessions sessions = null;
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	private Map<String, CachedStream> cachedStreams = new HashMap<String, CachedStream>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(vhost);
	}

	public void init()
	{
	}

	public void shutdown()
	{
		for (RTPSession session : this.sessions.getSessionList())
			shutdownRTPSession(session);

		// The tunnel map is copied and cleared under its lock, then each tunnel is closed after
		// the lock is released, so the map lock is not held while tunnels close.
		List<RTSPTunnelingSession> tunnels = null;
		synchronized (this.tunnelingSessions)
		{
			tunnels = new ArrayList<RTSPTunnelingSession>(this.tunnelingSessions.values());
			this.tunnelingSessions.clear();
		}
		for (RTSPTunnelingSession tunnel : tunnels)
			tunnel.closeAllPOSTSessions();

		List<CachedStream> streams = null;
		synchronized (this.cachedStreams)
		{
			streams = new ArrayList<CachedStream>(this.cachedStreams.values());
			this.cachedStreams.clear();
		}
		for (CachedStream cached : streams)
			shutdownStream(cached.rtpStream);
	}

	private void shutdownStream(RTPStream rtpStream)
	{
		try
		{
			rtpStream.shutdown(new RTPRequestStatus());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.shutdownStream: " + e.toString());
		}
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public Object getLock()
	{
		return this.lock;
	}

	public RTPSessions getSessions()
	{
		return this.sessions;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return this.dePacketizerList;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.vhost.getUDPTransportManager();
	}

	/**
	 * Returns the name of the first registered depacketizer, in list order, whose instance accepts
	 * the track. An item that throws is logged and skipped, and null means none matched.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		for (RTPDePacketizerItem item : this.dePacketizerList.getDePacketizerItems())
		{
			try
			{
				if (item.getInstance() != null && item.getInstance().canHandle(track))
					return item.getName();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.getDePacketizerName[" + item.getName() + "]: " + e.toString());
			}
		}
		return null;
	}

	/**
	 * Looks up the property named propName followed by the id, e.g. rtpAudioPacketizer10 for audio
	 * codec 10, and falls back to defaultClass. With neither, it returns null, so the caller gets
	 * no packetizer for that codec.
	 */
	private RTPPacketizerItem getPacketizerItem(IApplicationInstance appInstance, String propName, int codecId, String defaultClass)
	{
		String className = null;
		if (appInstance != null && appInstance.getRTPProperties() != null)
			className = appInstance.getRTPProperties().getPropertyStr(propName + codecId, null);
		if (className == null)
			className = defaultClass;
		return className == null ? null : new RTPPacketizerItem(className);
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String defaultClass = null;
		// Codec ids other than the two listed have no default class and resolve only through the
		// property.
		switch (codecId)
		{
			case 10:
				defaultClass = "com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC";
				break;
			case 2:
				defaultClass = "com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3";
				break;
		}
		return getPacketizerItem(appInstance, PROP_AUDIOPACKETIZER, codecId, defaultClass);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String defaultClass = null;
		switch (codecId)
		{
			case 7:
				defaultClass = "com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264";
				break;
			case 2:
				defaultClass = "com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2190H263";
				break;
		}
		return getPacketizerItem(appInstance, PROP_VIDEOPACKETIZER, codecId, defaultClass);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamId)
	{
		// A default class is always given here, so the stream packetizer item is never null.
		return getPacketizerItem(appInstance, PROP_STREAMPACKETIZER, streamId, "com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS");
	}

	public int acquireUDPPortPair()
	{
		return UDPPortManager.getInstance().acquirePortPair();
	}

	public int acquireUDPPortPair(int port)
	{
		return UDPPortManager.getInstance().acquirePortPair(port);
	}

	public void releaseUDPPortPair(int port)
	{
		UDPPortManager.getInstance().releasePortPair(port);
	}

	/**
	 * Returns false if the address is already claimed; releaseSocketAddress likewise returns false
	 * if it was not claimed.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (this.socketAddresses)
		{
			return this.socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (this.socketAddresses)
		{
			return this.socketAddresses.remove(socketAddress);
		}
	}

	public void cacheRTPStream(RTPStream rtpStream)
	{
		if (rtpStream == null)
			return;
		CachedStream cached = new CachedStream();
		cached.rtpStream = rtpStream;
		cached.time = System.currentTimeMillis();
		CachedStream old = null;
		synchronized (this.cachedStreams)
		{
			old = this.cachedStreams.put(rtpStream.getStreamId(), cached);
		}
		// Replacing an entry under the same stream id shuts down the displaced stream unless it is
		// the same object, so re-caching a stream only refreshes its timestamp.
		if (old != null && old.rtpStream != rtpStream)
			shutdownStream(old.rtpStream);
	}

	/**
	 * Removes and returns the cached stream for the id, or null if there is none. Once removed,
	 * the watchdog no longer expires it.
	 */
	public RTPStream uncacheRTPStream(String urlId)
	{
		CachedStream cached = null;
		synchronized (this.cachedStreams)
		{
			cached = this.cachedStreams.remove(urlId);
		}
		return cached == null ? null : cached.rtpStream;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized (this.tunnelingSessions)
		{
			return this.tunnelingSessions.get(sessionId);
		}
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized (this.tunnelingSessions)
		{
			this.tunnelingSessions.put(sessionId, tunnelingSession);
		}
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		synchronized (this.tunnelingSessions)
		{
			return this.tunnelingSessions.remove(sessionId);
		}
	}

	/**
	 * The destroy notification fires only if this call actually removed the session from the
	 * registry, so repeated calls notify once, while the session's own shutdown runs on every
	 * call.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		if (rtpSession == null)
			return;
		RTPSession removed = this.sessions.removeSession(rtpSession.getSessionId());
		if (removed != null)
			this.sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
		try
		{
			rtpSession.shutdown(new RTPRequestStatus());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.shutdownRTPSession[" + rtpSession.getSessionId() + "]: " + e.toString());
		}

		// A session tied to a tunneling session also removes that tunnel from the map and closes
		// its POST sessions.
		String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
		if (tunnelingSessionId != null)
		{
			RTSPTunnelingSession tunnel = removeRTSPTunnelingSession(tunnelingSessionId);
			if (tunnel != null)
				tunnel.closeAllPOSTSessions();
		}
	}

	/**
	 * Iterates a copy of the session list so shutdownRTPSession can remove entries meanwhile. A
	 * stream timeout of zero or less disables the check for that session.
	 */
	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		for (RTPSession session : this.sessions.getSessionList())
		{
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream == null)
				continue;
			int timeout = rtpStream.getRTSPSessionTimeout();
			if (timeout > 0 && rtpStream.isTimeout(now, timeout))
			{
				WMSLoggerFactory.getLogger(RTPContext.class).info("RTPContext.doWatchdog: session timeout: " + session.getSessionId());
				shutdownRTPSession(session);
			}
		}

		// Expired entries are collected under the cache lock and shut down afterwards, e.g. an
		// entry cached at time 1000 expires once now exceeds 61000.
		List<RTPStream> expired = new ArrayList<RTPStream>();
		synchronized (this.cachedStreams)
		{
			Iterator<CachedStream> iter = this.cachedStreams.values().iterator();
			while (iter.hasNext())
			{
				CachedStream cached = iter.next();
				if (now - cached.time > CACHED_STREAM_TIMEOUT)
				{
					expired.add(cached.rtpStream);
					iter.remove();
				}
			}
		}
		for (RTPStream rtpStream : expired)
			shutdownStream(rtpStream);
	}
}
