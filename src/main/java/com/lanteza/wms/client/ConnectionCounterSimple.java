/*
 * Keeps synchronized tallies of connections: the number currently open, plus totals of attempts,
 * accepts and rejects. An accept raises the current count and all three totals, a reject raises
 * only the total and the reject count, and a disconnect lowers the current count.
 */
package com.lanteza.wms.client;

import java.util.Date;

public class ConnectionCounterSimple
{
	protected long current = 0;
	protected long total = 0;
	protected long totalAccepted = 0;
	protected long totalRejected = 0;

	public synchronized void incrementAccept(ConnectionHolder connectionHolder, Date date, long duration)
	{
		this.current++;
		this.total++;
		this.totalAccepted++;
	}

	public synchronized void incrementReject(ConnectionHolder connectionHolder, int rejectedReason, Date date, long duration)
	{
		this.total++;
		this.totalRejected++;
	}

	public synchronized void decrement(ConnectionHolder connectionHolder, boolean isTimeout, Date date, long duration)
	{
		// The current count never drops below zero, so an extra decrement leaves it at 0.
		if (this.current > 0)
			this.current--;
	}

	public synchronized long getCurrent()
	{
		return this.current;
	}

	public synchronized long getTotal()
	{
		return this.total;
	}

	public synchronized long getTotalAccepted()
	{
		return this.totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return this.totalRejected;
	}
}
