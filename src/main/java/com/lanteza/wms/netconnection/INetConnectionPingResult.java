/*
 * Callback given a ping's outcome: connection, elapsed milliseconds, ping id and a flag.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long elapsedTime, int pingId, boolean isTimeout);
}
