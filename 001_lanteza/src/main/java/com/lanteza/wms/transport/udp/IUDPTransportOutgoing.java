package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

/**
 * Opens UDP "connections" (a local port sending to one remote address).
 */
public interface IUDPTransportOutgoing
{
}
