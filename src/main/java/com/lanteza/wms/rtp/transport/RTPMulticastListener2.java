/*
 * Receives datagrams for several hosts or groups sharing one port on a single selector thread.
 * bind opens a non-blocking channel per host, joins the group when multicast, stores it by host
 * and queues it; run registers queued channels itself, because registering from another thread
 * blocks while a select is in progress. Each readable channel is drained until empty, and every
 * datagram is copied and passed with its source to that binding's handler through its own
 * UDPRunner. quit wakes the selector, and on exit all bindings and the selector are closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	/**
	 * One channel per host; it is the session given to sessionOpened and sessionClosed, and write
	 * sends straight on the channel, dropping failures.
	 */
	class Binding implements IUDPTransportSession
	{
		String host = null;
		DatagramChannel channel = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		InetAddress group = null;

		public void write(byte[] buffer, int offset, int length, SocketAddress destination)
		{
			try
			{
				this.channel.send(java.nio.ByteBuffer.wrap(buffer, offset, length), destination);
			}
			catch (Exception e)
			{
			}
		}
	}

	private RTPUDPDatagramConfig config = null;
	private int port = 0;
	private Executor executor = null;
	private Selector selector = null;
	/**
	 * Keyed by the host string as given; guarded by this object's monitor together with
	 * pendingRegistrations and quitRequested.
	 */
	private Map<String, Binding> bindings = new HashMap<String, Binding>();
	/**
	 * Bindings opened by bind but not yet registered with the selector; drained by run.
	 */
	private List<Binding> pendingRegistrations = new ArrayList<Binding>();
	private boolean quitRequested = false;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor) throws Exception
	{
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.port = port;
		this.executor = executor;
		this.selector = Selector.open();
		this.setName("RTPMulticastListener2:" + port);
	}

	/**
	 * Picks the configured interface if it resolves to one, otherwise the first interface that is
	 * up, supports multicast and is not loopback, falling back to the last loopback seen; null if
	 * none qualify.
	 */
	private NetworkInterface getNetworkInterface() throws Exception
	{
		if (this.config.getMulticastInterfaceAddress() != null)
		{
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(this.config.getMulticastInterfaceAddress()));
			if (ni != null)
				return ni;
		}
		NetworkInterface loopback = null;
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis != null && nis.hasMoreElements())
		{
			NetworkInterface ni = nis.nextElement();
			if (!ni.isUp() || !ni.supportsMulticast())
				continue;
			if (ni.isLoopback())
			{
				loopback = ni;
				continue;
			}
			return ni;
		}
		return loopback;
	}

	/**
	 * handler must not be null, as it is called at the end. Binding a host again replaces the
	 * earlier binding and closes it, so its sessionClosed fires before the new sessionOpened.
	 */
	public void bind(String host, IUDPMessageHandler handler) throws Exception
	{
		Binding binding = new Binding();
		binding.host = host;
		binding.handler = handler;
		binding.runner.setExecutor(this.executor);
		binding.group = InetAddress.getByName(host);

		DatagramChannel channel = DatagramChannel.open(binding.group instanceof java.net.Inet6Address ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET);
		// Set before bind so channels for different groups can share the same port.
		channel.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE);
		if (this.config.getReceiveBufferSize() > 0)
			channel.setOption(StandardSocketOptions.SO_RCVBUF, this.config.getReceiveBufferSize());
		// Binding the group address limits traffic to that group where the platform allows it; if
		// that bind fails, the wildcard address on the same port is used.
		try
		{
			channel.bind(new InetSocketAddress(binding.group, this.port));
		}
		catch (Exception e)
		{
			channel.bind(new InetSocketAddress(this.port));
		}
		if (binding.group.isMulticastAddress())
		{
			// With no qualifying interface the join is skipped without error.
			NetworkInterface ni = getNetworkInterface();
			if (ni != null)
				channel.join(binding.group, ni);
		}
		// Non-blocking is needed for selector registration and for the drain loop in run, which
		// stops when receive returns null.
		channel.configureBlocking(false);
		binding.channel = channel;

		Binding old = null;
		synchronized (this)
		{
			old = this.bindings.put(host, binding);
			this.pendingRegistrations.add(binding);
		}
		if (old != null)
			close(old);
		// Wakes the selector so run registers the new channel without waiting out the select
		// timeout.
		this.selector.wakeup();
		handler.sessionOpened(binding);
	}

	private void close(Binding binding)
	{
		try
		{
			binding.channel.close();
		}
		catch (Exception e)
		{
		}
		binding.handler.sessionClosed(binding);
	}

	/**
	 * Returns how many bindings remain, even when host was not bound; closing the channel cancels
	 * its selector key.
	 */
	public int unbind(String host)
	{
		Binding binding = null;
		int ret = 0;
		synchronized (this)
		{
			binding = this.bindings.remove(host);
			ret = this.bindings.size();
		}
		if (binding != null)
			close(binding);
		return ret;
	}

	/**
	 * Closes each binding outside the lock, firing sessionClosed for each.
	 */
	public void unbindAll()
	{
		List<Binding> all = null;
		synchronized (this)
		{
			all = new ArrayList<Binding>(this.bindings.values());
			this.bindings.clear();
		}
		for (Binding binding : all)
			close(binding);
	}

	public void quit()
	{
		synchronized (this)
		{
			this.quitRequested = true;
		}
		this.selector.wakeup();
	}

	@Override
	public void run()
	{
		int mtu = Math.max(1500, this.config.getDatagramMaximumPacketSize());
		java.nio.ByteBuffer receiveBuffer = java.nio.ByteBuffer.allocate(mtu);
		try
		{
			while (true)
			{
				List<Binding> register = null;
				synchronized (this)
				{
					if (this.quitRequested)
						break;
					if (!this.pendingRegistrations.isEmpty())
					{
						register = new ArrayList<Binding>(this.pendingRegistrations);
						this.pendingRegistrations.clear();
					}
				}
				if (register != null)
				{
					for (Binding binding : register)
					{
						// A binding closed before its turn here, for example replaced by a rebind,
						// is skipped because registering a closed channel throws and would end the
						// loop.
						if (binding.channel.isOpen())
							binding.channel.register(this.selector, SelectionKey.OP_READ, binding);
					}
				}

				// At least 10 ms, 50 ms with default config, so quit and new registrations are
				// noticed even without a wakeup.
				this.selector.select(Math.max(10, this.config.getMulticastTimeout()));
				Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
				while (keys.hasNext())
				{
					SelectionKey key = keys.next();
					// Selected keys must be removed by hand or the next select reports them again.
					keys.remove();
					Binding binding = (Binding)key.attachment();
					try
					{
						while (true)
						{
							// The shared buffer is reset for each datagram and read up to its
							// limit after flip.
							receiveBuffer.clear();
							SocketAddress source = binding.channel.receive(receiveBuffer);
							if (source == null)
								break;
							receiveBuffer.flip();
							// Copied out because receiveBuffer is reused for the next datagram.
							byte[] data = new byte[receiveBuffer.remaining()];
							receiveBuffer.get(data);
							binding.runner.handleMessage(source, binding.handler, ByteBuffer.wrap(data));
						}
					}
					catch (Exception e)
					{
						// A failing channel, for example one closed by unbind during the drain, is
						// dropped from the selector; its binding is not closed here.
						key.cancel();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any error outside per-key handling ends the thread after logging.
			WMSLoggerFactory.getLogger(RTPMulticastListener2.class).error("RTPMulticastListener2.run[" + this.port + "]: " + e.toString());
		}
		// Every exit path closes all bindings, firing sessionClosed, and then the selector.
		unbindAll();
		try
		{
			this.selector.close();
		}
		catch (Exception e)
		{
		}
	}
}
