/*
 * Callbacks for an idle tick and for the MINA session opening and closing on a connection.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);

	public void onSessionOpened(INetConnection connection, IoSession session);

	public void onSessionClosed(INetConnection connection, IoSession session);
}
