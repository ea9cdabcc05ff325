/*
 * Runs one UDP or multicast socket on its own thread: bind opens and configures the socket, start
 * runs the receive loop, and unbind asks the loop to stop. Each datagram is received into a fresh
 * array, wrapped, and passed with the sender's address to the handler through UDPRunner. Other
 * threads queue outgoing datagrams with write, and the loop sends them after every receive or
 * timeout, so the socket timeout bounds how long sends and stop requests wait. When the loop ends
 * it leaves the group, closes the socket and reports sessionClosed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram; a null destination means reply to the most recent sender.
	 */
	class SendMessage
	{
		byte[] buffer = null;
		int offset = 0;
		int len = 0;
		SocketAddress destination = null;
	}

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private InetAddress groupAddress = null;
	private InetSocketAddress bindAddress = null;
	private String loggingContextStr = "";
	/**
	 * Read and written only under the listener's monitor; the loop checks it once per pass, so
	 * stopping can take up to one socket timeout.
	 */
	private boolean quitRequested = false;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Address of the latest counted datagram, written by the receive loop and used as the default
	 * destination when flushing.
	 */
	private SocketAddress lastSender = null;

	public RTPMulticastListener()
	{
		super();
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
		this.setName("RTPMulticastListener" + this.loggingContextStr);
	}

	/**
	 * Mode 1 binds the given host and port and joins the group when host is multicast; any other
	 * mode binds an ephemeral port and does not use host or port for binding. A null config falls
	 * back to defaults.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String host, int port, int mode) throws Exception
	{
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.messageHandler = messageHandler;
		this.runner.setExecutor(executor);

		InetAddress address = host == null ? null : InetAddress.getByName(host);
		if (mode == 1)
		{
			boolean multicast = address != null && address.isMulticastAddress();
			if (multicast)
				this.groupAddress = address;
			// Unicast hosts are always bound directly; a multicast host is bound only when
			// multicastBindToAddress is set, otherwise the wildcard address on the same port is
			// bound.
			if (address != null && (!multicast || this.config.isMulticastBindToAddress()))
				this.bindAddress = new InetSocketAddress(address, port);
			else
				this.bindAddress = new InetSocketAddress(port);
			// Created unbound because SO_REUSEADDR has to be set before the socket is bound.
			this.socket = new MulticastSocket(null);
			this.socket.setReuseAddress(this.config.isReuseAddress());
			this.socket.bind(this.bindAddress);
		}
		else
		{
			this.socket = new MulticastSocket();
			// Records only the chosen local port, on the wildcard address.
			this.bindAddress = new InetSocketAddress(this.socket.getLocalPort());
		}

		// Zero or negative sizes and traffic class leave the socket defaults in place.
		if (this.config.getReceiveBufferSize() > 0)
			this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
		if (this.config.getSendBufferSize() > 0)
			this.socket.setSendBufferSize(this.config.getSendBufferSize());
		if (this.config.getTrafficClass() > 0)
			this.socket.setTrafficClass(this.config.getTrafficClass());
		// The loop relies on this timeout to come back periodically; Math.max keeps it at least 1
		// ms, since 0 would block receive forever.
		this.socket.setSoTimeout(Math.max(1, this.config.getMulticastTimeout()));
		if (this.config.getMulticastInterfaceAddress() != null)
			this.socket.setInterface(InetAddress.getByName(this.config.getMulticastInterfaceAddress()));
		// Joined after setInterface so the join uses that interface.
		if (this.groupAddress != null)
			this.socket.joinGroup(this.groupAddress);
	}

	/**
	 * Ignored before bind or for a ttl of zero or less; failures are logged, not thrown.
	 */
	public synchronized void setTimeToLive(int ttl)
	{
		try
		{
			if (this.socket != null && ttl > 0)
				this.socket.setTimeToLive(ttl);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).warn("RTPMulticastListener.setTimeToLive" + this.loggingContextStr + ": " + e.toString());
		}
	}

	public synchronized void setInterfaceAddress(InetAddress address)
	{
		try
		{
			if (this.socket != null && address != null)
				this.socket.setInterface(address);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).warn("RTPMulticastListener.setInterfaceAddress" + this.loggingContextStr + ": " + e.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return this.receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return this.sentPacketCount.get();
	}

	/**
	 * Callable from any thread and only queues the message; nothing is sent until the run loop
	 * next flushes, and the buffer is held by reference until then.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		synchronized (this.sendQueue)
		{
			this.sendQueue.add(message);
		}
	}

	/**
	 * Swaps the queue out under its lock so sends run without holding it; messages with no
	 * destination and no sender yet are dropped, and failed sends are skipped and not counted.
	 */
	private void flushSendQueue(MulticastSocket socket)
	{
		List<SendMessage> messages = null;
		synchronized (this.sendQueue)
		{
			if (this.sendQueue.isEmpty())
				return;
			messages = new ArrayList<SendMessage>(this.sendQueue);
			this.sendQueue.clear();
		}
		for (SendMessage message : messages)
		{
			SocketAddress destination = message.destination == null ? this.lastSender : message.destination;
			if (destination == null)
				continue;
			try
			{
				socket.send(new DatagramPacket(message.buffer, message.offset, message.len, destination));
				this.sentPacketCount.incrementAndGet();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only requests the stop; run closes the socket when it next checks the flag.
	 */
	public void unbind()
	{
		synchronized (this)
		{
			this.quitRequested = true;
		}
	}

	@Override
	public void run()
	{
		// The socket is read under the lock because bind and the cleanup below change it; without
		// a prior bind run returns without opening a session.
		MulticastSocket socket = null;
		synchronized (this)
		{
			socket = this.socket;
		}
		if (socket == null)
			return;

		// The same session object goes to sessionOpened here and to sessionClosed at the end.
		RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
		transportSession.init(this);
		if (this.messageHandler != null)
			this.messageHandler.sessionOpened(transportSession);

		// At least 1500 bytes, 8192 with default config; longer datagrams are truncated by
		// DatagramPacket.
		int mtu = Math.max(1500, this.config.getDatagramMaximumPacketSize());
		while (true)
		{
			synchronized (this)
			{
				if (this.quitRequested)
					break;
			}
			try
			{
				// A new array per packet so each ByteBuffer handed to the handler keeps its own
				// bytes.
				byte[] buffer = new byte[mtu];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Empty datagrams, or any datagram when there is no handler, are not counted and
				// do not update lastSender.
				if (packet.getLength() > 0 && this.messageHandler != null)
				{
					this.lastSender = packet.getSocketAddress();
					this.runner.handleMessage(this.lastSender, this.messageHandler, ByteBuffer.wrap(buffer, 0, packet.getLength()));
					if (this.receivedPacketCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPMulticastListener.class).info("RTPMulticastListener" + this.loggingContextStr + ": first packet on " + this.bindAddress);
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Other errors are ignored unless the socket has been closed, which ends the loop.
				if (socket.isClosed())
					break;
			}
			// Runs after every receive, timeout or error, so queued sends wait at most about one
			// timeout plus handling time.
			flushSendQueue(socket);
		}

		try
		{
			// Errors leaving the group are ignored so the socket is still closed.
			if (this.groupAddress != null)
				socket.leaveGroup(this.groupAddress);
		}
		catch (Exception e)
		{
		}
		socket.close();
		synchronized (this)
		{
			this.socket = null;
		}
		if (this.messageHandler != null)
			this.messageHandler.sessionClosed(transportSession);
	}
}
