/*
 * Forwards writes to the listener given to init; before init, or with a null listener, writes are
 * dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener;

	public RTPUDPTransportSession()
	{
		this.listener = null;
	}

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buf, int offset, int size, SocketAddress socketAddr)
	{
		if (this.listener != null)
			this.listener.write(buf, offset, size, socketAddr);
	}

}
