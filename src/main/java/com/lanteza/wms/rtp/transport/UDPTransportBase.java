/*
 * Holds settings shared by UDP transports: RTP context, multicast time-to-live, multicast
 * interface and logging prefix. It routes socket-address reservation through the RTP context.
 * Without a context, acquire and release report success and the socket lock is null. copyContext
 * copies these settings from another transport, which must be a UDPTransportBase.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * Provides shared UDP transport functionality 
 * 
 * @see IUDPTransport
 */
public class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * Multicast time-to-live used unless setTimeToLive changes it.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	/**
	 * Copies the context from one instance of a transport to another.
	 */
	public void copyContext(IUDPTransport udpTransport)
	{
		// The cast throws ClassCastException for any other IUDPTransport, and the object
		// references are shared rather than copied.
		this.rtpContext = ((UDPTransportBase) udpTransport).rtpContext;
		this.timeToLive = ((UDPTransportBase) udpTransport).timeToLive;
		this.multicastInterfaceAddress = ((UDPTransportBase) udpTransport).multicastInterfaceAddress;
		this.loggingContextStr = ((UDPTransportBase) udpTransport).loggingContextStr;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	protected Executor getExecutor()
	{
		// Requires rtpContext and its virtual host to be set.
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		Object socketLock = null;
		if(rtpContext != null)
			socketLock = rtpContext.getLock();
		return socketLock;
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		// With no context, every address is treated as free.
		boolean acquisisionResult = true;
		if (rtpContext != null)
			acquisisionResult = rtpContext.acquireSocketAddress(socketAddr);
		return acquisisionResult;
	}

	protected boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		// With no context, release always reports success.
		boolean releaseResult = true;
		if (rtpContext != null)
			releaseResult = rtpContext.releaseSocketAddress(socketAddr);
		return releaseResult;
	}

	/**
	 * Sets the local multicast interface binding address.
	 */
	public void setMulticastInterfaceAddress(InetAddress address)
	{
		this.multicastInterfaceAddress = address;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	/**
	 * Base default of 0; transports that track per-address counts override these.
	 */
	public long getReceivedPacketCount(InetSocketAddress inetSocketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress inetSocketAddress)
	{
		return 0;
	}

}
