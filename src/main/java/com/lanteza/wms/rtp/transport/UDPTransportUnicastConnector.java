/*
 * Pairs a MINA DatagramConnector, which runs on the vhost's transport thread pool executor, with
 * an ExpiringSessionRecycler. Use newInstance to get a working instance, because the plain
 * constructor leaves the connector null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler(0);
	
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector response = new UDPTransportUnicastConnector();
		
		ThreadPool threadPool = vhost.getTransportThreadPool();
		response.connector = new DatagramConnector(threadPool.getExecutor());
		// Replaces the recycler made by the field initializer.
		response.recycler = new ExpiringSessionRecycler(0);
		
		return response;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
