package com.lanteza.wms.transport.udp;

/**
 * Sends datagrams handed to it (through a UDPSender on an executor).
 */
public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
