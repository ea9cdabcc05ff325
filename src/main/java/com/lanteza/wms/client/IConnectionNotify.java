/*
 * Listener that ConnectionCounter calls after each accept, reject or disconnect has been counted.
 * It receives the event time and, for a disconnect, the connection's length in milliseconds.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long duration);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectedReason, Date date, long duration);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isTimeout, Date date, long duration);
}
