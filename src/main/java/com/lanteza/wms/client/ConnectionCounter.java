/*
 * Adds a pluggable validator and change listeners to the plain connection counters. A connection
 * is checked with validateNewConnection, then recorded with acceptConnection or rejectConnection,
 * and later ended with disconnect. Each of those updates the ConnectionHolder and the inherited
 * counters, then notifies every registered listener. Listeners are called on a copy of the list
 * taken under its lock, so a listener that registers another does not disturb the loop in
 * progress.
 */
package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectionCounter extends ConnectionCounterSimple
{
	private IConnectionValidator connectionValidator = null;
	private List<IConnectionNotify> connectionListeners = new ArrayList<IConnectionNotify>();

	public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (this.connectionListeners)
		{
			this.connectionListeners.add(listener);
		}
	}

	private final List<IConnectionNotify> getListeners()
	{
		synchronized (this.connectionListeners)
		{
			return new ArrayList<IConnectionNotify>(this.connectionListeners);
		}
	}

	/**
	 * A holder whose start time was never set (-1) gives a duration of 0. Otherwise the duration
	 * is the elapsed milliseconds; for example, a start of 5000 and a now of 8000 give 3000.
	 */
	private static final long durationOf(ConnectionHolder connectionHolder, long now)
	{
		long start = connectionHolder.getStartTime();
		return start < 0 ? 0 : now - start;
	}

	/**
	 * With no validator set, every connection is refused.
	 */
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] keyBytes)
	{
		if (this.connectionValidator == null)
			return false;
		return this.connectionValidator.validateConnection(this, connectionHolder, keyBytes);
	}

	/**
	 * The start time is recorded before counting so that disconnect can measure the duration
	 * later. Accepting always reports a duration of 0.
	 */
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] keyBytes)
	{
		long now = System.currentTimeMillis();
		connectionHolder.setStartTime(now);
		connectionHolder.setAccepted(true);
		incrementAccept(connectionHolder, new Date(now), 0, keyBytes);
	}

	/**
	 * A rejection raises only the totals. The current count is unchanged and no start time is set.
	 */
	public void rejectConnection(ConnectionHolder connectionHolder, int rejectedReason, byte[] keyBytes)
	{
		long now = System.currentTimeMillis();
		connectionHolder.setAccepted(false);
		incrementReject(connectionHolder, rejectedReason, new Date(now), 0, keyBytes);
	}

	public void disconnect(ConnectionHolder connectionHolder, byte[] keyBytes)
	{
		// Only accepted holders are counted down. The flag is cleared first, so a later disconnect
		// on the same holder returns early.
		if (!connectionHolder.isAccepted())
			return;
		connectionHolder.setAccepted(false);
		long now = System.currentTimeMillis();
		decrement(connectionHolder, false, new Date(now), durationOf(connectionHolder, now), keyBytes);
	}

	public void incrementAccept(ConnectionHolder connectionHolder, Date date, long duration, byte[] keyBytes)
	{
		// The inherited counter update runs under the base lock. The listeners are called
		// afterwards, outside that lock.
		incrementAccept(connectionHolder, date, duration);
		for (IConnectionNotify listener : getListeners())
			listener.onAcceptConnection(this, connectionHolder, date, duration);
	}

	public void incrementReject(ConnectionHolder connectionHolder, int rejectedReason, Date date, long duration, byte[] keyBytes)
	{
		incrementReject(connectionHolder, rejectedReason, date, duration);
		for (IConnectionNotify listener : getListeners())
			listener.onRejectConnection(this, connectionHolder, rejectedReason, date, duration);
	}

	public void decrement(ConnectionHolder connectionHolder, boolean isTimeout, Date date, long duration, byte[] keyBytes)
	{
		decrement(connectionHolder, isTimeout, date, duration);
		for (IConnectionNotify listener : getListeners())
			listener.onDisconnect(this, connectionHolder, isTimeout, date, duration);
	}
}
