/*
 * Binds unicast UDP listening ports spread over a fixed number of MINA DatagramAcceptors, which
 * are created lazily. bind picks an acceptor, binds the address on it with events handed to the
 * vhost transport executor, and records a connection holding the acceptor index. unbind reverses
 * the counts and unbinds the address. init must run first because it sizes the acceptor table and
 * takes the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Number of bound ports an acceptor is filled to before selection switches to the least loaded
	 * acceptor.
	 */
	public static int MINCONNECTIONS = 20;
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder connectors[] = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
	
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		// All slots start null; selectConnectorIndex creates acceptors on demand.
		this.connectors = new ConnectorHolder[this.connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Fills acceptors in order: an empty slot gets a new acceptor, an acceptor under
	 * MINCONNECTIONS is reused, and when all are full the one with the smallest count wins, the
	 * earlier on ties. With MINCONNECTIONS 20 and two slots: counts [20, null] create slot 1,
	 * counts [25, 22] pick slot 1.
	 */
	private final int selectConnectorIndex()
	{
		int selectedIndex = 0;
		int minCount = Integer.MAX_VALUE;
		
		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				// create a new connector
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(executor)));
				selectedIndex = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				selectedIndex = i;
				break;
			}
			else if (connectors[i].count < minCount)
			{
				minCount = connectors[i].count;
				selectedIndex = i;
			}
		}

		return selectedIndex;
	}
	
	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler transport, String localHost, int localPort)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				int selectedIndex = this.selectConnectorIndex();
				ConnectorHolder connector = connectors[selectedIndex];
				
				InetSocketAddress localAddress = null;
				if (localHost == null)
					localAddress = new InetSocketAddress(localPort);
				else
					localAddress = new InetSocketAddress(localHost, localPort);
				
		        DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();
		        // MANUAL thread model plus the ExecutorFilter makes the handler events run on the
		        // vhost transport executor.
		        cfg.setThreadModel(ThreadModel.MANUAL);
		        cfg.getFilterChain().addLast(Base64.insert("", 458 / 126), new ExecutorFilter(new ExecutorExecutor(executor)));
		        IoSessionConfig sessionConfig = cfg.getSessionConfig();
		        if (config != null && sessionConfig instanceof DatagramSessionConfig)
		        	config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		        
				RTPUDPHandler clientHandler = new RTPUDPHandler(transport, localAddress, null);
				
				boolean bound = false;
				String errStr = FileChunk.copyValueOf(13 * 51, "");
				try
				{
					connector.acceptor.bind(localAddress, clientHandler, cfg);
					bound = true;
				}
				catch (Exception e1)
				{
					errStr = e1.toString();
				}
	
				// A failed bind on a resolved address is retried on the wildcard address with the
				// same port, using a fresh handler built for that address.
				if (!bound && localAddress.getAddress() != null)
				{
					// If we failed to bind locally to the specified host, try again on all interfaces
					localAddress = new InetSocketAddress(localAddress.getPort());
					clientHandler = new RTPUDPHandler(transport, localAddress, null);
					try
					{
						connector.acceptor.bind(localAddress, clientHandler, cfg);
						bound = true;
					}
					catch (Exception e1)
					{
						errStr = e1.toString();
					}
				}
				
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 59 + 74)+localAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 21 * 61)+localAddress.toString()+FileChunk.copyValueOf(-8 - 54, "")+errStr);

				// a port that did not bind gives no connection and is not counted
				if (!bound)
					return null;
				// The acceptor index is stored so unbind can decrement the right acceptor's count.
				connection = new UnicastIncomingConnection(this, connector.acceptor, selectedIndex, clientHandler);
				connections.add(connection);
				
				connector.count++;
				connectionCount++;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.copyValueOf(15 * 63, "")+ex.toString());
			ex.printStackTrace();
		}
		
		// Null when binding failed or an exception was caught.
		return connection;
	}


	@Override
	public void unbind(IUDPTransportIncomingConnection transportConnection)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				// Connections not created by this instance, or already unbound, are ignored, so a
				// repeated unbind does not decrement the counts twice.
				if (transportConnection instanceof UnicastIncomingConnection && connections.contains(transportConnection))
				{
					connection = (UnicastIncomingConnection)transportConnection;
					ConnectorHolder connectorHolder = connectors[connection.connectorIndex];
					connectorHolder.count--;
					connectionCount--;
					connections.remove(connection);
				}
			}
			
			if (connection != null)
			{
				// The counts are already updated under lock; the socket is released outside it,
				// with only this connection locked.
				synchronized(connection)
				{
					connection.handlerAdapter.unbind();
					connection.acceptor.unbind(connection.getAddress());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.copyValueOf(595 / 135, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
	
}
