/*
 * Holds per-connection state for ConnectionCounter: the client, a connection type, the time the
 * connection was accepted and whether it currently counts as accepted. The start time and the
 * accepted flag are read and written under the holder's lock.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	/**
	 * -1 means the connection was never accepted, and the counter treats it as a duration of 0.
	 */
	private long startTime = -1;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getConnectionType()
	{
		return this.connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized long getStartTime()
	{
		return this.startTime;
	}

	public synchronized void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public synchronized boolean isAccepted()
	{
		return this.accepted;
	}

	public synchronized void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}
}
