package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

/**
 * Opens UDP "connections" (a local port sending to one remote address).
 */
public interface IUDPTransportOutgoing
{
	public UDPTransportOutgoingConnectionBase connect(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localHost, int localPort, String remoteHost, int remotePort);
	public void disconnect(UDPTransportOutgoingConnectionBase connection);
	public long getConnectionCount();
}
