/*
 * Gives a message handler a write path that passes datagrams on to an RTPMulticastListener; writes
 * made before init, or after init with null, are dropped silently.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener multicastListener = null;
	
	public RTPMulticastTransportSession()
	{
		
	}
	
	public void init(RTPMulticastListener listener)
	{
		this.multicastListener = listener;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		if(this.multicastListener != null)
			this.multicastListener.write(buffer, offset, len, destination);
	}
}
