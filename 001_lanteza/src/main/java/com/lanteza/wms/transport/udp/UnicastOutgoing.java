package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Outgoing unicast UDP connections spread over a few datagram connectors (the counterpart of UnicastIncoming).
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	private IVHost vhost = null;
	private ConnectorHolder connectors[] = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public UnicastOutgoing()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectors = new ConnectorHolder[Math.max(1, connectorCount)];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	private final int selectConnectorIndex()
	{
		int selectedIndex = 0;
		int minCount = Integer.MAX_VALUE;
		for (int i = 0; i < this.connectors.length; i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new DatagramConnector(new ExecutorExecutor(this.executor)));
				selectedIndex = i;
				break;
			}
			else if (this.connectors[i].count < MINCONNECTIONS)
			{
				selectedIndex = i;
				break;
			}
			else if (this.connectors[i].count < minCount)
			{
				minCount = this.connectors[i].count;
				selectedIndex = i;
			}
		}
		return selectedIndex;
	}

	public UDPTransportOutgoingConnectionBase connect(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localHost, int localPort, String remoteHost, int remotePort)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (this.lock)
			{
				int selectedIndex = selectConnectorIndex();
				ConnectorHolder holder = this.connectors[selectedIndex];

				InetSocketAddress localAddress = null;
				if (localPort > 0)
					localAddress = localHost == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort);
				InetSocketAddress remoteAddress = remoteHost == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteHost, remotePort);

				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
				cfg.setThreadModel(ThreadModel.MANUAL);
				cfg.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(this.executor)));
				IoSessionConfig sessionConfig = cfg.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler clientHandler = new RTPUDPHandler(handler, localAddress, null);
				ConnectFuture connectFuture = holder.connector.connect(remoteAddress, localAddress, clientHandler, cfg);

				connection = new UnicastOutgoingConnection(this, holder.connector, selectedIndex, clientHandler, connectFuture);
				this.connections.add(connection);
				holder.count++;
				this.connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + e.toString());
		}
		return connection;
	}

	public void disconnect(UDPTransportOutgoingConnectionBase transportConnection)
	{
		UnicastOutgoingConnection connection = null;
		synchronized (this.lock)
		{
			if (transportConnection instanceof UnicastOutgoingConnection && this.connections.remove(transportConnection))
			{
				connection = (UnicastOutgoingConnection)transportConnection;
				this.connectors[connection.connectorIndex].count--;
				this.connectionCount--;
			}
		}
		if (connection != null)
		{
			connection.close();
			try
			{
				if (connection.connectFuture != null && connection.connectFuture.isConnected())
					connection.connectFuture.getSession().close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.disconnect: " + e.toString());
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized (this.lock)
		{
			return this.connectionCount;
		}
	}
}
