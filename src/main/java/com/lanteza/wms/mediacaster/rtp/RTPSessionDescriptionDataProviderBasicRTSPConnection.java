/*
 * Keeps a shared MINA socket connector and opens outbound TCP sessions with it, blocking until
 * each connect attempt finishes. getInstance hands out one object created under a lock. The
 * connector and its config are built on first use from reuse-address and keep-alive settings made
 * in the constructor. connect sets the timeout on that shared config, optionally binds a local
 * address, waits for the result and returns the session, or null when the connect raises
 * RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	/**
	 * These settings reach the connector only when getConnector first builds its config, so
	 * changes after that first call have no effect.
	 */
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	/**
	 * connectorConfig is created here together with the connector, so it stays null until this
	 * method has run once.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}	
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter adapter,String host,int port,int timeout,String inetAddress)
	{
		IoSession session = null;
		
		try
		{
			// This call must come before the timeout is set, because it is what creates
			// connectorConfig on first use.
			SocketConnector connector = getConnector();
			// The timeout is written into the one shared config, so each connect uses the value
			// set by the latest call.
			connectorConfig.setConnectTimeout(timeout);

			ConnectFuture future = null;
			
			// Port 0 lets the operating system choose the local port while the connection still
			// leaves from the given local address.
			if (inetAddress != null)
				future = connector.connect(new InetSocketAddress(host, port),new InetSocketAddress(inetAddress, 0),adapter, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(host, port),adapter, connectorConfig);
			
			// join blocks the caller until the attempt completes, and the catch below turns a
			// failed attempt into a null return.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.copyValueOf(87+97,"")+host+""+port+FileChunk.copyValueOf(27*59,"")+e.toString());
			session = null;
		}
		
		return session;
	}
	
	
	
}
