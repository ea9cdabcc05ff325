package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * A bound UDP socket as seen by its message handler: writes datagrams to a destination.
 */
public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress destination);
}
