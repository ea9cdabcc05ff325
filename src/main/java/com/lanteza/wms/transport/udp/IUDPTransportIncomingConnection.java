/*
 * Marker type for one bound incoming UDP endpoint; it declares no methods.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

public interface IUDPTransportIncomingConnection
{
}
