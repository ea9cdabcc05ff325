/*
 * Binds one local UDP port for an RTP track through the track's stream transport, and relays
 * received datagrams to an IRTPMessageHandler as byte arrays. setTrack must be called before bind,
 * which does nothing without a track or when already bound. shutdown unbinds and clears the bound
 * address, so bind can run again. The transport reports its session through the open and close
 * callbacks, and sendResponse writes through whichever session is current, dropping data while
 * none is open. Binding state and the session are guarded by this object's monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private String bindAddress = null;
	private int inPort = -1;
	private String outAddress = null;
	private int outPort = -1;
	private boolean multicast = false;
	private RTPTrack track = null;
	private IRTPMessageHandler handler = null;
	private int ttl = 63;
	private int addressCount = 1;
	private IUDPTransport transport = null;
	/**
	 * Non-null only after a successful bind; it serves both as the already-bound marker and as the
	 * key passed to unbind.
	 */
	private InetSocketAddress boundAddress = null;
	/**
	 * Set by the transport's sessionOpened callback; sendResponse writes nothing while it is null.
	 */
	private IUDPTransportSession session = null;

	public RTPPort(String bindAddress, int inPort, String outAddress, int outPort, boolean multicast)
	{
		this.bindAddress = bindAddress;
		this.inPort = inPort;
		this.outAddress = outAddress;
		this.outPort = outPort;
		this.multicast = multicast;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Applies at once when already bound. A value of zero or less is stored but never pushed to
	 * the transport.
	 */
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
		if (this.transport != null && ttl > 0)
			this.transport.setTimeToLive(ttl);
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public int getInPort()
	{
		return this.inPort;
	}

	public boolean isMulticast()
	{
		return this.multicast;
	}

	public synchronized void bind(int mode)
	{
		if (this.boundAddress != null || this.track == null)
			return;
		try
		{
			RTPStream rtpStream = this.track.getRTPStream();
			this.transport = rtpStream.getUDPTransport(this.multicast);
			if (this.transport == null)
				return;
			// A transport without a context takes the track's; an existing context is left
			// untouched.
			if (this.transport.getRTPContext() == null)
				this.transport.setRTPContext(this.track.getRTPContext());
			if (this.ttl > 0)
				this.transport.setTimeToLive(this.ttl);

			RTPUDPDatagramConfig config = null;
			IVHost vhost = this.track.getVHost();
			// Mode 1 selects the incoming datagram config and any other mode selects the outgoing
			// one. Without a vhost, the config stays null.
			if (vhost != null)
				config = mode == 1 ? vhost.getRTPDatagramConfigIncoming() : vhost.getRTPDatagramConfigOutgoing();

			// Any exception is logged and leaves boundAddress null, so a later bind call tries
			// again.
			this.boundAddress = this.transport.bind(config, this, this.bindAddress, this.inPort, this.outAddress, this.outPort, mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error("RTPPort.bind[" + this.bindAddress + ":" + this.inPort + "]: " + e.toString());
		}
	}

	public synchronized void shutdown()
	{
		try
		{
			if (this.transport != null && this.boundAddress != null)
				this.transport.unbind(this.boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error("RTPPort.shutdown[" + this.boundAddress + "]: " + e.toString());
		}
		this.boundAddress = null;
		this.session = null;
	}

	public void sendResponse(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		// The session is read under the monitor but written outside it, so a slow write does not
		// hold up bind, shutdown or the session callbacks.
		IUDPTransportSession session = null;
		synchronized (this)
		{
			session = this.session;
		}
		if (session != null)
			session.write(buffer, offset, length, destination);
	}

	public void sendResponse(byte[] buffer, int offset, int length, InetSocketAddress destination)
	{
		sendResponse(buffer, offset, length, (SocketAddress)destination);
	}

	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// A close for a session other than the current one is ignored, so a late close cannot
		// clear a newer session.
		if (this.session == session)
			this.session = null;
	}

	public void handleMessage(SocketAddress address, Object message)
	{
		IRTPMessageHandler handler = this.handler;
		if (handler == null)
			return;
		byte[] data = null;
		// Copies the remaining bytes through a duplicate, leaving the incoming buffer's position
		// as it was. Other message types and empty data are dropped.
		if (message instanceof ByteBuffer)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			data = new byte[buffer.remaining()];
			buffer.duplicate().get(data);
		}
		else if (message instanceof byte[])
			data = (byte[])message;
		if (data != null && data.length > 0)
			handler.handleMessage(address, data, 0, data.length);
	}
}
