/*
 * Base for outgoing UDP connections whose IUDPSender entry point forwards unchanged to the
 * subclass's sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPSender
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] buffer, int offset, int size);

	public void handleSendMessage(byte[] buffer, int offset, int length)
	{
		sendMessage(buffer, offset, length);
	}

}
