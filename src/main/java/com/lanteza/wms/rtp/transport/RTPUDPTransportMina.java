/*
 * Binds RTP UDP endpoints through MINA datagram acceptors or connectors, taken round robin from
 * the RTP context's transport manager, and records each binding in acceptorHolders under the
 * requested local address. bind first reserves the address under the shared socket lock. It then
 * either connects (transportMode 2) or binds an acceptor, and it releases the reservation if that
 * step fails. unbind and unbindAll remove holders, release the reservation, unbind any acceptor
 * and close the handler's active sessions. The packet count getters read the counts kept by each
 * holder's handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Per-binding record: acceptor is null for connector bindings, and bindAddress can differ from
	 * the map key when bind fell back to the wildcard address.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * Guarded by synchronized blocks on the map itself when entries are added or removed.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina()
	{
	}

	/**
	 * Probes by opening and immediately closing a throwaway DatagramSocket; any exception during
	 * creation counts as unavailable, and the answer only holds at the moment of the probe.
	 */
	private final boolean isAddressAvailable(InetSocketAddress socketAddr)
	{
		boolean isAvailable = false;
		DatagramSocket ds = null;
		try
		{
			// Check if a datagram socket can be created at the address
			// if so then the address is available.
			ds = new DatagramSocket(socketAddr);
			isAvailable = true;
		}
		catch (Exception e)
		{
		}

		try
		{
			// Always make sure to release the test socket.
			if (ds != null)
				ds.close();
			ds = null;
		}
		catch (Exception e)
		{
		}

		return isAvailable;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpMessageHandler, String localAddress, int localPort, String remoteAddress, int remotePort,
			int transportMode)
	{
		InetSocketAddress localSocketAddr = null;
		// A null localAddress means the wildcard address on localPort.
		if (localAddress != null)
			localSocketAddr = new InetSocketAddress(localAddress, localPort);
		else
			localSocketAddr = new InetSocketAddress(localPort);
		InetSocketAddress successfulSocketAddress = localSocketAddr;
		boolean isAvailable = false;
		// getSocketLock returns null when rtpContext is unset, and synchronizing on null throws
		// NullPointerException, so a context must be set before bind.
		synchronized (this.getSocketLock())
		{
			// The reservation is keyed by the requested address; without a context
			// acquireSocketAddress always reports success.
			isAvailable = acquireSocketAddress(localSocketAddr);
			if (!isAvailable)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 49 * 57) + this.loggingContextStr + FileChunk.copyValueOf(69 + 12, "") + localSocketAddr.toString());
			else if (localAddress != null && !isAddressAvailable(successfulSocketAddress))
				successfulSocketAddress = new InetSocketAddress(localPort);
		}
		if (!isAvailable)
			return null;

		Executor exec = getExecutor();

		boolean successfulBind = false;

		try
		{
			// Mode 2 takes the connector path; every other value binds an acceptor.
			if (transportMode == 2)
			{
				InetSocketAddress remoteSocketAddr = null;
				// With remotePort 0 or less, remoteSocketAddr stays null. With a positive port and
				// no remoteAddress, it is the wildcard address on that port.
				if (remotePort > 0)
				{
					if (remoteAddress == null)
						remoteSocketAddr = new InetSocketAddress(remotePort);
					else
						remoteSocketAddr = new InetSocketAddress(remoteAddress, remotePort);
				}

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector udpTransportUnicastConnector = this.rtpContext.getUDPTransportManager().getNextConnector();

				// The MANUAL thread model plus an ExecutorFilter hands session events to the
				// transport executor from getExecutor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(FileChunk.copyValueOf(57 - 46, ""), new ExecutorFilter(new ExecutorExecutor(exec)));
				// Sessions are recycled through the recycler of the shared connector chosen above.
				connectorConfig.setSessionRecycler(udpTransportUnicastConnector.getRecycler());

				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// datagramConfig is optional; it only adjusts datagram-specific session settings.
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				RTPUDPHandler udpHandler = new RTPUDPHandler(udpMessageHandler, successfulSocketAddress, rtpContext);

				DatagramConnector connector = udpTransportUnicastConnector.getConnector();
				boolean connectSuccessful = false;
				String connectError = Base64.insert("", 7 * 47);
				try
				{
					// connectSuccessful only means connect returned without throwing.
					connector.connect(remoteSocketAddr, successfulSocketAddress, udpHandler, connectorConfig);
					connectSuccessful = true;
				}
				catch (Exception e)
				{
					connectError = e.toString();
				}

				if (connectSuccessful)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(56 - 55, "") + this.loggingContextStr + FileChunk.copyValueOf(36 - 34, "")
							+ successfulSocketAddress.toString() + FileChunk.copyValueOf(23 - 5, "") + (remoteSocketAddr == null ? FileChunk.copyValueOf(124 + 49, "") : remoteSocketAddr.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(
							FileChunk.copyValueOf(31 - 10, "") + this.loggingContextStr + Base64.insert("", 1476 / 225) + successfulSocketAddress.toString() + Base64.insert("", 34 - 55) + connectError);

				successfulBind = connectSuccessful;
				if (successfulBind)
				{
					synchronized (acceptorHolders)
					{
						// Connector bindings store a null acceptor, so teardown skips the acceptor
						// unbind and only closes handler sessions.
						acceptorHolders.put(localSocketAddr, new AcceptorHolder(udpHandler, null, transportMode, successfulSocketAddress));
					}
				}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor udpTransportUnicastAcceptor = this.rtpContext.getUDPTransportManager().getNextAcceptor();

				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.insert("", 41 - -25), new ExecutorFilter(new ExecutorExecutor(exec)));
				// Unbinding the address leaves its sessions open; unbind and unbindAll close the
				// handler's sessions themselves.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(udpTransportUnicastAcceptor.getRecycler());

				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				RTPUDPHandler udpHandler = new RTPUDPHandler(udpMessageHandler, successfulSocketAddress, rtpContext);

				DatagramAcceptor acceptor = udpTransportUnicastAcceptor.getAcceptor();
				boolean bindSuccessful = false;
				String bindError = FileChunk.copyValueOf(63 * 59, "");

				try
				{
					// The acceptor is shared round robin, so this adds one more bound address to
					// it rather than owning it.
					acceptor.bind(successfulSocketAddress, udpHandler, acceptorConfig);
					bindSuccessful = true;
				}
				catch (Exception e)
				{
					bindError = e.toString();
				}

				if (bindSuccessful)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 41 * 47) + this.loggingContextStr + Base64.insert("", 428 / 74) + successfulSocketAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(
							FileChunk.copyValueOf(72 + 43, "") + this.loggingContextStr + Base64.insert("", 59 * 31) + successfulSocketAddress.toString() + Base64.insert("", 63 * 57) + bindError);

				successfulBind = bindSuccessful;
				if (successfulBind)
				{
					synchronized (acceptorHolders)
					{
						acceptorHolders.put(localSocketAddr, new AcceptorHolder(udpHandler, acceptor, transportMode, successfulSocketAddress));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 61 * 13) + this.loggingContextStr + FileChunk.copyValueOf(124 + 52, "") + e.toString());
			e.printStackTrace();
		}

		// The reservation is released on any failure, including an exception thrown from either
		// path above.
		if (!successfulBind && localSocketAddr != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(11 * 17, "") + this.loggingContextStr + Base64.insert("", 102 + 64) + localSocketAddr.toString());
			releaseSocketAddress(localSocketAddr);
		}

		// The requested address is returned, not any wildcard fallback, because it is the key that
		// unbind and the packet count getters look up.
		return successfulBind ? localSocketAddr : null;
	}

	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;
		try
		{
			// The snapshot is taken and the map cleared under the lock, so each holder is torn
			// down once and binds are not blocked during teardown.
			Map<InetSocketAddress, AcceptorHolder> clonedAcceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (acceptorHolders)
			{
				clonedAcceptorHolders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}

			Set<InetSocketAddress> keys = clonedAcceptorHolders.keySet();
			for (Iterator<InetSocketAddress> iterator = keys.iterator(); iterator.hasNext();)
			{
				InetSocketAddress bindAddress = iterator.next();
				acceptorHolder = clonedAcceptorHolders.get(bindAddress);
				if (acceptorHolder == null)
					continue;

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class)
						.info(Base64.insert("", 147 / 44) + this.loggingContextStr + Base64.insert("", 20 - -47) + bindAddress.toString());

				// The reservation is released before the acceptor and sessions are shut down.
				releaseSocketAddress(bindAddress);
				// Errors tearing down one holder are swallowed so the loop still processes the
				// rest.
				try
				{
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);

					acceptorHolder.handlerAdapter.unbind();

					for (IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.copyValueOf(33 - -54, "") + this.loggingContextStr + FileChunk.copyValueOf(1086 / 214, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddr)
	{
		AcceptorHolder acceptorHolder = null;
		long receivedPacketCount = 0;

		// An address with no holder yields 0.
		acceptorHolder = acceptorHolders.get(socketAddr);

		if (acceptorHolder != null)
			receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
		return receivedPacketCount;

	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddr)
	{
		AcceptorHolder acceptorHolder = null;
		long sentPacketCount = 0;

		// An address with no holder yields 0.
		acceptorHolder = acceptorHolders.get(socketAddr);

		if (acceptorHolder != null)
			sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
		return sentPacketCount;
	}

	public void unbind(InetSocketAddress socketAddr)
	{
		AcceptorHolder acceptorHolder = null;
		synchronized (acceptorHolders)
		{
			// Removing under the lock lets only one caller obtain and tear down a given holder.
			acceptorHolder = acceptorHolders.remove(socketAddr);
		}

		try
		{
			if (acceptorHolder != null)
			{
				// Counts are read before teardown so the log line reflects the final totals.
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(
						FileChunk.copyValueOf(383 / 105, "") + this.loggingContextStr + Base64.insert("", 19 - 26) + socketAddr.toString() + Base64.insert("", 55 * 7) + sentPacketCount
								+ FileChunk.copyValueOf(177 / 31, "") + receivedPacketCount);
				releaseSocketAddress(socketAddr);
				try
				{
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);

					acceptorHolder.handlerAdapter.unbind();

					for (IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 670 / 212) + this.loggingContextStr + FileChunk.copyValueOf(13 * 5, "") + e.toString());
			e.printStackTrace();
		}
	}
}
