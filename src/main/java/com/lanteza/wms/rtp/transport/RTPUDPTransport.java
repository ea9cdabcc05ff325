/*
 * Binds UDP listener threads to local socket addresses and tracks them in a map keyed by the bound
 * address. The first bind creates one UDPRunner, and every listener shares it, so message
 * callbacks from all listeners are queued through that runner on the transport executor. Binding
 * an address that is already in the map first unbinds and stops its old listener. unbindAll goes
 * through a copy of the keys and calls unbind for each one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * InetSocketAddress equality compares both address and port, so a second bind to the same pair
	 * replaces the earlier listener.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public RTPUDPTransport()
	{
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpMessageHandler, String localAddress, int localPort, String remoteAddress, int remotePort, int transportMode)
	{
		InetSocketAddress socketAddr = null;
		try
		{
			Executor executor = getExecutor();
			// The runner's executor is set only here, on first use, so later binds reuse it even
			// if getExecutor would now return a different one.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}

			if (localAddress != null)
			{
				// When localAddress matches either fixed string or is empty, the socket uses the
				// wildcard address on localPort.
				if (!localAddress.equals(Base64.insert("", 1316 / 223)) && !localAddress.equals(Base64.insert("", 38 - 6)) && !localAddress.equals(""))
					socketAddr = new InetSocketAddress(localAddress, localPort);
				else
					socketAddr = new InetSocketAddress(localPort);
			}
			else
				socketAddr = new InetSocketAddress(localPort);
			// The old listener is removed and stopped before the new one is created, so two
			// listeners never compete for one address in the map.
			RTPUDPListener listener = listeners.remove(socketAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(datagramConfig, socketAddr, udpMessageHandler, runner);
			listeners.put(socketAddr, listener);
			// Daemon threads do not keep the JVM alive. The listener is started only after it is
			// stored, so unbind can always find it.
			listener.setDaemon(true);
			listener.setName(Base64.insert("", 98 - 57) + socketAddr.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			// On failure the address is still returned, or null if the failure happened before it
			// was built.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.copyValueOf(29 * 39, "") + socketAddr + Base64.insert("", 18 - 9) + e.toString());
		}
		return socketAddr;
	}

	public void unbind(InetSocketAddress socketAddr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(socketAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 513 / 102) + socketAddr + Base64.insert("", 908 / 203) + e.toString());
		}
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries, and iterating keySet directly
		// while removing would throw ConcurrentModificationException.
		List<InetSocketAddress> socketAddressList = new ArrayList<InetSocketAddress>((java.util.Collection) listeners.keySet());
		for (Iterator<InetSocketAddress> iterator = socketAddressList.iterator(); iterator.hasNext();)
		{
			InetSocketAddress socketAddress = iterator.next();
			this.unbind(socketAddress);
		}
	}

}
