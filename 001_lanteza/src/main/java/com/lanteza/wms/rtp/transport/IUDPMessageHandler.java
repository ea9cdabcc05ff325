package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives the datagrams (org.apache.mina.common.ByteBuffer messages) of a bound UDP transport.
 */
public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress address, Object message);
}
