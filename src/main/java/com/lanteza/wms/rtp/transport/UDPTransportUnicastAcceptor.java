/*
 * Pairs a MINA DatagramAcceptor, which runs on the vhost's transport thread pool executor, with an
 * ExpiringSessionRecycler. Use newInstance to get a working instance, because the plain
 * constructor leaves the acceptor null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor response = new UDPTransportUnicastAcceptor();

		ThreadPool threadPool = vhost.getTransportThreadPool();
		response.acceptor = new DatagramAcceptor(threadPool.getExecutor());
		// Replaces the recycler made by the field initializer.
		response.recycler = new ExpiringSessionRecycler(0);
		
		return response;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}
	
	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
