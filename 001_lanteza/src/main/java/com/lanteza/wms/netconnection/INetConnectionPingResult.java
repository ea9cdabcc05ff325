package com.lanteza.wms.netconnection;

/**
 * Receives the answer to a ping sent over a NetConnection (isTimeout false: no answer came in time).
 */
public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long elapsedTime, int pingId, boolean isTimeout);
}
