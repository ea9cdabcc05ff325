package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

/**
 * A local UDP port bound by an IUDPTransportIncoming.
 */
public interface IUDPTransportIncomingConnection
{
}
