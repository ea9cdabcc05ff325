/*
 * Callback that receives a datagram's bytes as a slice, together with the sender's address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] data, int offset, int length);
}
