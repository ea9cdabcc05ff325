/*
 * Per-connection state shared between the request decoder and the session handler. The SSL flag,
 * virtual-host name and host port are fixed when the object is built. The rest is changeable: the
 * detected protocol code, client id, open and closed flags, an in-handler counter, a FIFO of
 * queued messages, one pending request, write-progress markers, HTTP streamer sessions, RTSP ids
 * and timeout, leftover byte ranges and RTP interleave handlers by channel. Most of these
 * accessors are synchronized on the instance; those for the IP address, the streamer adapter and
 * the RTSP fields are not.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String vhostName = null;
	private HostPort hostPort = null;
	/**
	 * 0 means the protocol is not detected yet, and RtmpRequestDecoder sniffs the first bytes
	 * while it stays 0.
	 */
	private int protocol = 0;
	private String ipAddress = null;
	/**
	 * -1 means no id; the decoder copies this id onto a request only when it is 0 or more.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * Raised by incInHandler and lowered by decInHandler; nothing here stops it going below zero,
	 * so calls must be paired.
	 */
	private int inHandler = 0;
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * Both write-progress markers start at -1 until first set.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Defaults to 12000 until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 12000;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean isSSL, String vhostName)
	{
		this.ssl = isSSL;
		this.vhostName = vhostName;
	}

	public RtmpSessionInfo(boolean isSSL, String vhostName, HostPort hostPort)
	{
		this(isSSL, vhostName);
		this.hostPort = hostPort;
	}

	public boolean isSSL()
	{
		return this.ssl;
	}

	public String getVHostName()
	{
		return this.vhostName;
	}

	public HostPort getHostPort()
	{
		return this.hostPort;
	}

	public synchronized int getProtocol()
	{
		return this.protocol;
	}

	public synchronized void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public synchronized int getClientId()
	{
		return this.clientId;
	}

	public synchronized void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public synchronized void setOpen(boolean open)
	{
		this.open = open;
	}

	public synchronized boolean isClosed()
	{
		return this.closed;
	}

	public synchronized void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public synchronized boolean isCloseOnIdle()
	{
		return this.closeOnIdle;
	}

	public synchronized void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public synchronized boolean isDidNotifySessionOpen()
	{
		return this.didNotifySessionOpen;
	}

	public synchronized void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public synchronized int getInHandler()
	{
		return this.inHandler;
	}

	public synchronized void incInHandler()
	{
		this.inHandler++;
	}

	public synchronized void decInHandler()
	{
		this.inHandler--;
	}

	public synchronized void addMessageQueue(Object message)
	{
		this.messageQueue.add(message);
	}

	/**
	 * Removes and returns the oldest message, or null when the queue is empty, so a queued null
	 * cannot be told apart from an empty queue.
	 */
	public synchronized Object getFirstMessageQueue()
	{
		return this.messageQueue.isEmpty() ? null : this.messageQueue.removeFirst();
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return this.messageQueue.isEmpty();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return this.pendingRequest != null;
	}

	/**
	 * Reading and clearing under one lock means two threads can never both receive the same
	 * pending request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = this.pendingRequest;
		this.pendingRequest = null;
		return ret;
	}

	public synchronized long getLastBytesToWriteBytes()
	{
		return this.lastBytesToWriteBytes;
	}

	public synchronized void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public synchronized long getLastBytesToWriteTimecode()
	{
		return this.lastBytesToWriteTimecode;
	}

	public synchronized void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		this.httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a copy, so a caller can iterate while other threads add sessions.
		return new HashSet<IHTTPStreamerSession>(this.httpSessions);
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public String getRTSPSessionId()
	{
		return this.rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return this.rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return this.rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		this.leftovers.add(leftover);
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Unlike getHTTPSession this returns the live list, so iterating it without holding this
		// object's lock can race with addLeftover or clearLeftover.
		return this.leftovers;
	}

	public synchronized void clearLeftover()
	{
		this.leftovers.clear();
	}

	public synchronized boolean isLeftover()
	{
		return !this.leftovers.isEmpty();
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return this.rtpInterleaveHandlers.get(Integer.valueOf(channel));
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// A null handler removes the channel's entry, after which getRTPInterleaveHandler returns
		// null for that channel.
		if (handler == null)
			this.rtpInterleaveHandlers.remove(Integer.valueOf(channel));
		else
			this.rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		this.rtpInterleaveHandlers.clear();
	}

}
