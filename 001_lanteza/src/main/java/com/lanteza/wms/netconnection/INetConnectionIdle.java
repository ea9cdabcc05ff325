package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Session events of a NetConnection.
 */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);

	public void onSessionOpened(INetConnection connection, IoSession session);

	public void onSessionClosed(INetConnection connection, IoSession session);
}
