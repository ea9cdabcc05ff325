/*
 * Marker type for an outgoing UDP transport; it declares no methods.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportOutgoing
{
}
